/*
 * Wraps a fabric8 KubernetesClient so it can be passed around and returned unchanged by getClient.
 */
package common.kubernetes.apiserver;

import io.fabric8.kubernetes.client.KubernetesClient;

public class KubeClientTams {
    private final KubernetesClient client;

    public KubeClientTams(final KubernetesClient _client) {
        client = _client;
    }

    public KubernetesClient getClient() {
        return client;
    }
}
