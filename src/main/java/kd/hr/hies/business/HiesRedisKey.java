/*
 * Key strings for task numbering, each prefixed with "hrmp-hies-common:", e.g.
 * "hrmp-hies-common:lock:taskNumber".
 */
package kd.hr.hies.business;

public enum HiesRedisKey {

  TASK_NUMBER("taskNumber"),
  TASK_NUMBER_LOCK("lock:taskNumber");

  private final String value;

  HiesRedisKey(String value) {
    this.value = "hrmp-hies-common".concat(":").concat(value);
  }

  public String getValue() {
    return value;
  }
}
