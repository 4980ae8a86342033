/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.schedule.api;

/** Handler of messages sent to a running task. */
public interface MessageHandler {
}
