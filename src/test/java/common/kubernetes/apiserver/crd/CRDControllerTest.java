/*
 * Tests an App controller against a fabric8 mock API server while a real helm release named web
 * exists. Before each test, helm installs that release, and a new mock server and a client scoped
 * to the default namespace are created; the server is destroyed after each test. controller()
 * subclasses AppController so that every reconcile is first recorded in a queue as operation, key
 * and release, which next() reads in order. Status checks poll, because the controller writes
 * status from its own thread.
 */
package common.kubernetes.apiserver.crd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.kubernetes.apiserver.KubeClientTams;

import example.AppOperator;
import example.AppOperator.App;
import example.AppOperator.AppController;
import example.AppOperator.AppList;
import example.AppOperator.AppRealize;

import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.Resource;
import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.wicp.tams.common.Result;
import net.wicp.tams.common.constant.OptType;
import net.wicp.tams.common.exception.ProjectExceptionRuntime;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class CRDControllerTest {
    private KubernetesMockServer server;
    private KubernetesClient client;
    private NonNamespaceOperation<App, AppList, Resource<App>> apps;
    /**
     * Written by the controller thread and read by the test thread, hence a blocking queue; an
     * entry reads like insert default/a web.
     */
    private final BlockingQueue<String> reconciled = new LinkedBlockingQueue<String>();

    @BeforeEach
    public void start() throws Exception {
        // The install's exit code is not checked; the tests need only that a release named web
        // exists afterwards.
        new ProcessBuilder("helm", "install", "web", "nginx").inheritIO().start().waitFor();
        server = AppOperator.startServer();
        client = server.createClient();
        apps = client.customResources(App.class, AppList.class).inNamespace("default");
    }

    @AfterEach
    public void stop() {
        server.destroy();
    }

    /**
     * A non-null check replaces checkWithPreRun's result, so a test can force a failed pre-run
     * check without helm itself failing.
     */
    private AppController controller(Result check) {
        return new AppController(new KubeClientTams(client), "default") {
            public Result reconcile(App app, Pair<String, OptType> key) {
                // app is null on delete, as the expected entry delete default/a null shows, so the
                // release is read only when app is present.
                reconciled.add(key.getRight() + " " + key.getLeft() + " " + (app == null ? null : app.getSpec().getRelease()));
                // A release named error throws here, so a test can see whether the run loop goes
                // on after one resource fails.
                if (app != null && app.getSpec().getRelease().equals("error")) {
                    throw new IllegalStateException("API error");
                }
                return super.reconcile(app, key);
            }

            public Result checkWithPreRun() {
                return check == null ? super.checkWithPreRun() : check;
            }
        };
    }

    private Thread running() {
        // A daemon thread cannot keep the JVM alive if run never returns.
        Thread thread = new Thread(controller(null)::run);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Waits for at most 100 polls of 100 ms, about ten seconds; the final assert makes a timeout
     * fail the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A status not yet written is null and counts as no match instead of throwing.
     */
    private boolean hasStatus(String name, String helm) {
        App app = apps.withName(name).get();
        return app.getStatus() != null && helm.equals(app.getStatus().getHelm());
    }

    private String next() throws InterruptedException {
        // Gives null after ten seconds without a reconcile, which fails the following assertEquals
        // instead of hanging.
        return reconciled.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void reconcilesAddUpdateAndDelete() throws Exception {
        running();
        apps.create(AppOperator.app("a", "web"));
        assertEquals("insert default/a web", next());
        await(() -> hasStatus("a", "deployed"));

        // This edit changes only labels, and needReconcile compares only spec.release, so no
        // reconcile is expected; the next queued entry must come from the second edit.
        apps.withName("a").edit(app -> {
            app.getMetadata().setLabels(Collections.singletonMap("spec", "same"));
            return app;
        });
        apps.withName("a").edit(app -> {
            app.getSpec().setRelease("none");
            return app;
        });
        assertEquals("update default/a none", next());
        // No release named none exists, so the status is expected to be the value
        // ConvertValueHelmStatus reports for a missing release.
        await(() -> hasStatus("a", "未部署"));

        apps.withName("a").delete();
        assertEquals("delete default/a null", next());
    }

    @Test
    public void errorKeepsRunningAndInterruptEndsRun() throws Exception {
        Thread thread = running();
        apps.create(AppOperator.app("x", "error"));
        assertEquals("insert default/x error", next());
        // y is created only after x's failing reconcile was recorded, so its reconcile and
        // deployed status show the loop kept going.
        apps.create(AppOperator.app("y", "web"));
        assertEquals("insert default/y web", next());
        await(() -> hasStatus("y", "deployed"));

        // The interrupt is expected to end run within the ten-second join.
        thread.interrupt();
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void failedCheckStopsRun() {
        apps.create(AppOperator.app("b", "web"));
        AppController controller = controller(Result.fail("helm不可用"));
        // run executes on this thread; the failed check must throw before any reconcile, even
        // though b already exists.
        assertThrows(ProjectExceptionRuntime.class, controller::run);
        assertTrue(reconciled.isEmpty());
    }

    @Test
    public void crdDef() {
        AppRealize realize = new AppRealize();
        assertEquals("apps.example.com", realize.getCrdName());
        CustomResourceDefinitionContext crd = realize.getCrd();
        // One array assertion shows all five CRD fields together on a mismatch; the name is the
        // plural and the group joined by a dot.
        assertArrayEquals(new String[] { "example.com", "apps", "Namespaced", "apps.example.com", "v1" },
                new String[] { crd.getGroup(), crd.getPlural(), crd.getScope(), crd.getName(), crd.getVersion() });
    }
}
