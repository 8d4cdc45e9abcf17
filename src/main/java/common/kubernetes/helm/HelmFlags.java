package common.kubernetes.helm;

/**
 * helm命令的参数，按 --名称 值 传给helm
 */
public enum HelmFlags {
    namespace, filter
}
