// Stand-in for the maker's Result (its library is not to be had): success flag, returned objects, message.
package net.wicp.tams.common;

public class Result {
    private final boolean suc;
    private final String message;
    private final Object[] retObjs;

    private Result(boolean _suc, String _message, Object[] _retObjs) {
        suc = _suc;
        message = _message;
        retObjs = _retObjs;
    }

    public static Result suc(Object... _retObjs) {
        return new Result(true, null, _retObjs);
    }

    public static Result fail(String _message) {
        return new Result(false, _message, new Object[0]);
    }

    public boolean isSuc() {
        return suc;
    }

    public String getMessage() {
        return message;
    }

    public Object[] retObjs() {
        return retObjs;
    }
}
