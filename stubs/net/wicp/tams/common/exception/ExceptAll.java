// Stand-in for the maker's ExceptAll (its library is not to be had).
package net.wicp.tams.common.exception;

public enum ExceptAll {
    Project_default
}
