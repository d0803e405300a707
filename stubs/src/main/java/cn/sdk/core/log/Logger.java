/*
 * Stand-in for the push SDK's core logger (cn.sdk.core.log), which no registry serves: the same
 * platform-log writer as the service-side logger.
 */
package cn.sdk.core.log;

public final class Logger extends cn.sdk.service.log.Logger {
    private Logger() {
    }
}
