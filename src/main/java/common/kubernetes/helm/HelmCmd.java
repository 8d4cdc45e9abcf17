/*
 * Helm subcommands; HelmClient passes the constant's name as helm's first argument.
 */
package common.kubernetes.helm;

public enum HelmCmd {
    list
}
