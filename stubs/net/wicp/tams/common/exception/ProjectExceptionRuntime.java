// Stand-in for the maker's ProjectExceptionRuntime (its library is not to be had).
package net.wicp.tams.common.exception;

public class ProjectExceptionRuntime extends RuntimeException {
    public ProjectExceptionRuntime(ExceptAll except, String message) {
        super(except + ": " + message);
    }
}
