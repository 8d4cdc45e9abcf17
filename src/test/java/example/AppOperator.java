/*
 * Example operator for an App custom resource whose status shows the helm status of the release
 * named in its spec. AppRealize describes the CRD, and AppController plugs App into CRDController
 * with a helm-based pre-run check, a change test and a status builder. startServer gives an
 * in-memory mock API server that stores App objects. main runs the controller on a daemon thread,
 * applies apply and delete commands read from standard input to that server, and prints each App's
 * release and status when input ends.
 */
package example;

import common.kubernetes.apiserver.KubeClientTams;
import common.kubernetes.apiserver.crd.CRDController;
import common.kubernetes.apiserver.crd.ICrdRealize;
import common.kubernetes.convertvalue.ConvertValueHelmStatus;
import common.kubernetes.helm.HelmClient;
import common.kubernetes.helm.HelmCmd;
import common.kubernetes.helm.HelmFlags;

import io.fabric8.kubernetes.api.model.Namespaced;
import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.client.CustomResourceList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.Resource;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Version;
import io.fabric8.mockwebserver.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

import net.wicp.tams.common.Result;
import net.wicp.tams.common.constant.OptType;

import okhttp3.mockwebserver.MockWebServer;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 示例operator：App的status显示其spec.release对应helm release的状态
 */
public class AppOperator {
    /**
     * Group and version must match AppRealize, since the dispatcher is built from AppRealize's CRD
     * while the client locates App objects through these annotations.
     */
    @Group("example.com")
    @Version("v1")
    public static class App extends CustomResource<AppSpec, AppStatus> implements Namespaced {
    }

    public static class AppList extends CustomResourceList<App> {
    }

    public static class AppSpec {
        /**
         * Name of the helm release whose status the controller reports; comparing it is the only
         * test for whether a change needs a reconcile.
         */
        private String release;

        public String getRelease() {
            return release;
        }

        public void setRelease(String release) {
            this.release = release;
        }
    }

    public static class AppStatus {
        private String helm;

        public String getHelm() {
            return helm;
        }

        public void setHelm(String helm) {
            this.helm = helm;
        }
    }

    /**
     * Fixed CRD description shared by the controller and startServer; crdDef expects these values
     * to yield the name apps.example.com and version v1.
     */
    public static class AppRealize implements ICrdRealize {
        public String getDesc() {
            return "应用及其helm release";
        }

        public String getGroup() {
            return "example.com";
        }

        public String getPlural() {
            return "apps";
        }

        public String getScope() {
            return "Namespaced";
        }

        public String getKind() {
            return "App";
        }

        public String[] getShortNames() {
            return new String[0];
        }

        public String[] getVersions() {
            return new String[] { "v1" };
        }

        /**
         * CR is chosen by the caller, so App.class is passed through Class<?> and cast without a
         * check; callers must ask for App.
         */
        @SuppressWarnings("unchecked")
        public <CR extends CustomResource<S, T>, CRS extends CustomResourceList<CR>, S, T> Class<CR> getCrClass() {
            return (Class<CR>) (Class<?>) App.class;
        }

        @SuppressWarnings("unchecked")
        public <CR extends CustomResource<S, T>, CRS extends CustomResourceList<CR>, S, T> Class<CRS> getCrsClass() {
            return (Class<CRS>) (Class<?>) AppList.class;
        }
    }

    public static class AppController extends CRDController<App, AppList, AppSpec, AppStatus> {
        private ConvertValueHelmStatus<App> helmStatus; // init()在父类构造中赋值，不能有初始值

        public AppController(final KubeClientTams _client, final String _namespace) {
            super(new AppRealize(), _client, _namespace);
        }

        /**
         * Lists releases in the namespace of each App, not the controller's, and looks up the
         * release named by spec.release.
         */
        public void init() {
            helmStatus = new ConvertValueHelmStatus<App>(
                    app -> Collections.singletonMap(HelmFlags.namespace, app.getMetadata().getNamespace()), "spec.release");
        }

        /**
         * Runs helm list in the watched namespace; failedCheckStopsRun expects a failed result
         * here to make run throw before any reconcile.
         */
        public Result checkWithPreRun() {
            return HelmClient.call(HelmCmd.list, Collections.singletonMap(HelmFlags.namespace, namespace));
        }

        /**
         * Objects.equals also treats two null releases as unchanged. Example: web to web returns
         * failure and is skipped, while web to none succeeds and is reconciled.
         */
        public Result needReconcile(AppSpec oldSpec, AppStatus oldStatus, AppSpec newSpec, AppStatus newStatus) {
            return Objects.equals(oldSpec.getRelease(), newSpec.getRelease()) ? Result.fail("spec未变") : Result.suc();
        }

        /**
         * Only logs the operation and key and succeeds; it does nothing to helm.
         */
        public Result reconcile(App app, Pair<String, OptType> key) {
            System.out.println("reconcile " + key.getRight() + " " + key.getLeft());
            return Result.suc();
        }

        /**
         * Builds a fresh status on each call from the release's helm status at that moment, for
         * example deployed for web.
         */
        public AppStatus getCrStatus(App app) {
            AppStatus status = new AppStatus();
            status.setHelm(helmStatus.getStr(app));
            return status;
        }
    }

    /**
     * The CRUD dispatcher keeps created objects in memory and serves the App CRD, so neither the
     * tests nor main need a real cluster; init starts the server before a client is created.
     */
    public static KubernetesMockServer startServer() {
        KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(),
                new KubernetesCrudDispatcher(Collections.singletonList(new AppRealize().getCrd())), false);
        server.init();
        return server;
    }

    /**
     * Builds an unsaved App in default with no status; callers still have to create it through the
     * client.
     */
    public static App app(String name, String release) {
        App app = new App();
        app.getMetadata().setName(name);
        app.getMetadata().setNamespace("default");
        app.setSpec(new AppSpec());
        app.getSpec().setRelease(release);
        return app;
    }

    public static void main(String[] args) throws Exception {
        KubernetesMockServer server = startServer();
        KubernetesClient client = server.createClient();
        // Daemon, so this thread alone cannot keep the JVM running.
        Thread controller = new Thread(new AppController(new KubeClientTams(client), "default")::run);
        controller.setDaemon(true);
        controller.start();
        NonNamespaceOperation<App, AppList, Resource<App>> apps = client.customResources(App.class, AppList.class)
                .inNamespace("default");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Each line is split on whitespace. Example: apply a web creates a with release web, a
        // later apply a none edits only its release, delete a removes it, and anything else prints
        // usage.
        for (String line; (line = in.readLine()) != null;) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 3 && words[0].equals("apply")) {
                // get gives null for an App that does not exist, which selects create over edit.
                if (apps.withName(words[1]).get() == null) {
                    apps.create(app(words[1], words[2]));
                } else {
                    apps.withName(words[1]).edit(app -> {
                        app.getSpec().setRelease(words[2]);
                        return app;
                    });
                }
            } else if (words.length == 2 && words[0].equals("delete")) {
                apps.withName(words[1]).delete();
            } else {
                System.out.println("usage: apply NAME RELEASE | delete NAME");
            }
            Thread.sleep(1000); // 等controller处理完
        }
        // Status may still be null if the controller has not written it yet, hence the null check.
        for (App app : apps.list().getItems()) {
            System.out.println(app.getMetadata().getName() + " " + app.getSpec().getRelease() + " "
                    + (app.getStatus() == null ? null : app.getStatus().getHelm()));
        }
        System.exit(0); // informer和mock server的线程不会自己结束
    }
}
