// Stand-in for the maker's IConvertValue (its library is not to be had).
package net.wicp.tams.common.callback;

public interface IConvertValue<T> {
    String getStr(T t);
}
