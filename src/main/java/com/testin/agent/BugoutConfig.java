/*
 * Holds the settings that Bugout.init copies into AgentCore.config. The rest of the agent reads
 * them through the getters: the reporter reads Wi-Fi only, Bugout reads report on back and open
 * crash, and the debug log and the upload header read their own fields.
 */
package com.testin.agent;

import android.content.Context;

/**
 * The agent's settings, made with the Builder. The agent acts on the app key, the user info, the
 * debug log, open crash, report only on Wi-Fi and report on back; the other options are only kept,
 * since they need native code or screens that this app does not have.
 */
public class BugoutConfig
{
  /**
   * The context given to the Builder; init keeps only its application context.
   */
  private Context context;
  private String appKey;
  private String userInfo;
  private boolean debugModel;
  private boolean errorActivity;
  private boolean collectNDKCrash;
  private boolean openCrash;
  private boolean openEx;
  private boolean reportOnlyWifi;
  private boolean reportOnBack;
  private boolean qaMaster;
  private boolean closeOption;
  private boolean logCat;

  /**
   * Getters exist only for the settings the agent acts on; the other fields can be set through the
   * Builder but are never read.
   */
  public Context getContext() { return this.context; }
  public String getAppKey() { return this.appKey; }
  public String getUserInfo() { return this.userInfo; }
  public boolean isDebugModel() { return this.debugModel; }
  public boolean isOpenCrash() { return this.openCrash; }
  public boolean isReportOnlyWifi() { return this.reportOnlyWifi; }
  public boolean isReportOnBack() { return this.reportOnBack; }

  /**
   * Every with-method writes straight into one config object and returns the builder, so calls can
   * be chained in any order, and a later call overrides an earlier one for the same field.
   */
  public static class Builder
  {
    private BugoutConfig config = new BugoutConfig();

    public Builder(Context paramContext)
    {
      this.config.context = paramContext;
    }

    public Builder withAppKey(String paramString) { this.config.appKey = paramString; return this; }
    public Builder withUserInfo(String paramString) { this.config.userInfo = paramString; return this; }
    public Builder withDebugModel(boolean paramBoolean) { this.config.debugModel = paramBoolean; return this; }
    public Builder withErrorActivity(boolean paramBoolean) { this.config.errorActivity = paramBoolean; return this; }
    public Builder withCollectNDKCrash(boolean paramBoolean) { this.config.collectNDKCrash = paramBoolean; return this; }
    public Builder withOpenCrash(boolean paramBoolean) { this.config.openCrash = paramBoolean; return this; }
    public Builder withOpenEx(boolean paramBoolean) { this.config.openEx = paramBoolean; return this; }
    public Builder withReportOnlyWifi(boolean paramBoolean) { this.config.reportOnlyWifi = paramBoolean; return this; }
    public Builder withReportOnBack(boolean paramBoolean) { this.config.reportOnBack = paramBoolean; return this; }
    public Builder withQAMaster(boolean paramBoolean) { this.config.qaMaster = paramBoolean; return this; }
    public Builder withCloseOption(boolean paramBoolean) { this.config.closeOption = paramBoolean; return this; }
    public Builder withLogCat(boolean paramBoolean) { this.config.logCat = paramBoolean; return this; }

    /**
     * Returns that same object rather than a copy, so a with-call made after build still changes
     * the config that was handed out.
     */
    public BugoutConfig build()
    {
      return this.config;
    }
  }
}
