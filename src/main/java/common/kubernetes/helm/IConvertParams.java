/*
 * Maps an object to the helm flags that HelmClient turns into --name value pairs.
 */
package common.kubernetes.helm;

import java.util.Map;

public interface IConvertParams<T> {
    public Map<HelmFlags, String> pack(T t); // 由对象得到helm的参数
}
