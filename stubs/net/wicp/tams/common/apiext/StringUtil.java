// Stand-in for the maker's StringUtil (its library is not to be had).
package net.wicp.tams.common.apiext;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {
    public static boolean isNotNull(String str) {
        return StringUtils.isNotBlank(str);
    }
}
