/*
 * Mirrors the crashtable columns as plain fields with getters and setters. The collector fills
 * tag, time, msg, et, act, log, nwt, pro, dei and uuid, and the reporter reads time, msg, et, act,
 * log, nwt, pro, dei, uuid and ct.
 */
package com.testin.agent.storage;

/**
 * One row of crashtable.
 */
public class CrashRecord
{
  /**
   * Only a setter exists, so the row key can be written but is not read back here.
   */
  private int id;
  private String type;
  private String time;
  /**
   * Kept as text even though the crashtable column is INTEGER; the collector stores "11".
   */
  private String tag;
  /**
   * Manufacturer and model joined by a space, as the collector builds it.
   */
  private String dei;
  private String pro;
  private String mach;
  private String oti;
  private String msg;
  private String nwt;
  private String act;
  /**
   * The full stack trace text from Log.getStackTraceString.
   */
  private String et;
  /**
   * The user's last touch action, for example "ACTION_DOWN MainActivity", not log output.
   */
  private String log;
  private String csc;
  private String cpun;
  /**
   * Carries the config's user info, not a generated identifier.
   */
  private String uuid;
  private int crashedNum;
  private int maxUploadNum;
  /**
   * Sent in every crash post; the collector never sets it, so a new record keeps the int default
   * of 0.
   */
  private int ct;

  public void setId(int param) { this.id = param; }
  public String getType() { return this.type; }
  public void setType(String param) { this.type = param; }
  public String getTime() { return this.time; }
  public void setTime(String param) { this.time = param; }
  public String getTag() { return this.tag; }
  public void setTag(String param) { this.tag = param; }
  public String getDei() { return this.dei; }
  public void setDei(String param) { this.dei = param; }
  public String getPro() { return this.pro; }
  public void setPro(String param) { this.pro = param; }
  public String getMach() { return this.mach; }
  public void setMach(String param) { this.mach = param; }
  public String getOti() { return this.oti; }
  public void setOti(String param) { this.oti = param; }
  public String getMsg() { return this.msg; }
  public void setMsg(String param) { this.msg = param; }
  public String getNwt() { return this.nwt; }
  public void setNwt(String param) { this.nwt = param; }
  public String getAct() { return this.act; }
  public void setAct(String param) { this.act = param; }
  public String getEt() { return this.et; }
  public void setEt(String param) { this.et = param; }
  public String getLog() { return this.log; }
  public void setLog(String param) { this.log = param; }
  public String getCsc() { return this.csc; }
  public void setCsc(String param) { this.csc = param; }
  public String getCpun() { return this.cpun; }
  public void setCpun(String param) { this.cpun = param; }
  public String getUuid() { return this.uuid; }
  public void setUuid(String param) { this.uuid = param; }
  public int getCrashedNum() { return this.crashedNum; }
  public void setCrashedNum(int param) { this.crashedNum = param; }
  public int getMaxUploadNum() { return this.maxUploadNum; }
  public void setMaxUploadNum(int param) { this.maxUploadNum = param; }
  public int getCt() { return this.ct; }
  public void setCt(int param) { this.ct = param; }
}
