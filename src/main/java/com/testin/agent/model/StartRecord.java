/*
 * Holds one stored launch, with its type and time as text; Reporter turns each one into a
 * type/time entry of the starts array.
 */
package com.testin.agent.model;

public class StartRecord
{
  private String type;
  private String time;

  public String getType() { return this.type; }
  public String getTime() { return this.time; }
  public void setType(String paramString) { this.type = paramString; }
  public void setTime(String paramString) { this.time = paramString; }
}
