/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.schedule.api;

/** Kind of a scheduled job: REALTIME runs once at once. */
public enum JobType {
    REALTIME
}
