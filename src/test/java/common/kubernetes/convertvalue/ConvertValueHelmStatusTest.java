/*
 * Checks ConvertValueHelmStatus against the real helm CLI after installing a release named web.
 * Whether the release is read from spec.release or from a fixed name array, the expected result is
 * the matching release's status, "未部署" when none matches, and "异常" when helm fails.
 */
package common.kubernetes.convertvalue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import common.kubernetes.helm.HelmFlags;
import common.kubernetes.helm.IConvertParams;

import example.AppOperator;
import example.AppOperator.App;

import java.util.Collections;

import org.junit.jupiter.api.Test;

public class ConvertValueHelmStatusTest {

    @Test
    public void statusOfTheMatchingRelease() throws Exception {
        new ProcessBuilder("helm", "install", "web", "nginx").inheritIO().start().waitFor();
        IConvertParams<App> inNamespace = app -> Collections.singletonMap(HelmFlags.namespace, "default");
        ConvertValueHelmStatus<App> byRelease = new ConvertValueHelmStatus<App>(inNamespace, "spec.release");
        assertEquals("deployed", byRelease.getStr(AppOperator.app("a", "web")));
        assertEquals("未部署", byRelease.getStr(AppOperator.app("a", "none")));
        // A fixed name array ignores the App's own release none, so web's status is returned.
        assertEquals("deployed", new ConvertValueHelmStatus<App>(inNamespace, new String[] { "web" })
                .getStr(AppOperator.app("a", "none")));
        // An unbalanced parenthesis is not a valid filter pattern, so the helm call is expected to
        // fail.
        IConvertParams<App> badFilter = app -> Collections.singletonMap(HelmFlags.filter, "(");
        assertEquals("异常", new ConvertValueHelmStatus<App>(badFilter, "spec.release").getStr(AppOperator.app("a", "web")));
    }
}
