// Stand-in for the maker's OptType (its library is not to be had).
package net.wicp.tams.common.constant;

public enum OptType {
    insert, update, delete
}
