/*
 * Runs a watch-and-reconcile loop for one custom resource type. The constructor wires a shared
 * index informer whose add, update and delete events turn into ("namespace/name", operation) keys
 * on a bounded work queue, then starts the informers. run() waits for the cache to sync, runs the
 * subclass's pre-run check, and then takes keys one at a time. Each key is looked up through a
 * namespace-scoped lister and passed to reconcile, and the status is patched back after a
 * successful reconcile.
 */
package common.kubernetes.apiserver.crd;

import common.kubernetes.apiserver.KubeClientTams;

import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.client.CustomResourceList;
import io.fabric8.kubernetes.client.dsl.MixedOperation;
import io.fabric8.kubernetes.client.dsl.Resource;
import io.fabric8.kubernetes.client.informers.ResourceEventHandler;
import io.fabric8.kubernetes.client.informers.SharedIndexInformer;
import io.fabric8.kubernetes.client.informers.SharedInformerFactory;
import io.fabric8.kubernetes.client.informers.cache.Cache;
import io.fabric8.kubernetes.client.informers.cache.Lister;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import net.wicp.tams.common.Result;
import net.wicp.tams.common.apiext.ReflectAssist;
import net.wicp.tams.common.constant.OptType;
import net.wicp.tams.common.exception.ExceptAll;
import net.wicp.tams.common.exception.ProjectExceptionRuntime;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一种全面的Informer用法
 * 1、watch
 * 2、index
 * 3、lister
 * 4、远程客户端
 */
public abstract class CRDController<CR extends CustomResource<S, T>, CRS extends CustomResourceList<CR>, S, T> {
	private static final Logger log = LoggerFactory.getLogger(CRDController.class);
	protected final KubeClientTams client;
	/**
	 * Typed client for this resource kind, built from the classes that crdRealize supplies; used
	 * here only to patch status.
	 */
	protected final MixedOperation<CR, CRS, Resource<CR>> crClient;
	protected final SharedInformerFactory informerFactory;
	protected final SharedIndexInformer<CR> crSharedIndexInformer;
	protected final Lister<CR> crLister;
	protected final String namespace;
	protected final ICrdRealize crdRealize;
	/**
	 * Holds up to 1024 pending keys; run() is the only consumer.
	 */
	protected final BlockingQueue<Pair<String, OptType>> workqueue;

	public abstract void init(); // 用于初始化一些每次都需要初始化的数据

	public abstract Result reconcile(CR t, Pair<String, OptType> key);

	public abstract T getCrStatus(CR t);

	public abstract Result checkWithPreRun();

	/**
	 * 根据oldSpec和newSpec来内部调用，判断是否需要去调用reconcile方法
	 *
	 * @param oldSpec
	 * @param oldStatus
	 * @param newSpec
	 * @param newStatus
	 * @return
	 */
	public abstract Result needReconcile(S oldSpec, T oldStatus, S newSpec, T newStatus);

	public CRDController(final ICrdRealize _crdRealize, final KubeClientTams _client, final String _namespace) {
		client = _client;
		informerFactory = client.getClient().informers();
		namespace = _namespace;
		crdRealize = _crdRealize;
		crClient = client.getClient().customResources(crdRealize.getCrClass(), crdRealize.getCrsClass());
		// Resync period is 10 * 60 * 1000 = 600000 ms, or ten minutes; resyncs reach the handler
		// as updates, so needReconcile filters them.
		crSharedIndexInformer = informerFactory.sharedIndexInformerFor(crdRealize.getCrClass(), 10 * 60 * 1000L);
		this.workqueue = new ArrayBlockingQueue<Pair<String, OptType>>(1024);
		// Scoped to the constructor's namespace, so crLister.get(name) in run() only finds objects
		// in that namespace.
		this.crLister = new Lister<>(crSharedIndexInformer.getIndexer(), namespace);
		crSharedIndexInformer.addEventHandler(new ResourceEventHandler<CR>() {
			// Maps uid to the resourceVersion seen at onAdd, so the single update that directly
			// follows an add can be ignored.
			Map<String, String> addUidVersionMap = new HashMap<String, String>();

			@Override
			public void onAdd(CR t) {
				log.info("add: the resource[{}],name[{}] ", crdRealize.getCrClass().getSimpleName(),
						t.getMetadata().getName());
				// Only objects whose CRD name matches crdRealize are recorded; other objects are
				// still enqueued below.
				if (crdRealize.getCrdName().equals(t.getCRDName())) {
					addUidVersionMap.put(t.getMetadata().getUid(), t.getMetadata().getResourceVersion());
				}
				enqueueCR(t, OptType.insert);
			}

			@Override
			public void onUpdate(CR oldObj, CR newObj) {
				// Example: an add at version "100" is recorded, and the next update whose old
				// version is "100" is dropped once and its entry removed.
				if (crdRealize.getCrdName().equals(newObj.getCRDName())
						&& addUidVersionMap.containsKey(newObj.getMetadata().getUid()) && addUidVersionMap
								.get(newObj.getMetadata().getUid()).equals(oldObj.getMetadata().getResourceVersion())) {
					addUidVersionMap.remove(newObj.getMetadata().getUid());
					return;
				}
				Result needReconcileRs = needReconcile(oldObj.getSpec(), oldObj.getStatus(), newObj.getSpec(),
						newObj.getStatus());
				// A failed needReconcile result means the spec/status change is not worth a
				// reconcile, so nothing is enqueued.
				if (!needReconcileRs.isSuc()) {
					return;
				}
				log.info("update: the old resource[{}],new resource[{}] ", oldObj.getSpec(), newObj.getSpec());
				enqueueCR(newObj, OptType.update);
			}

			@Override
			public void onDelete(CR t, boolean deletedFinalStateUnknown) {
				log.info("delete: the resource[{}],name[{}] ", crdRealize.getCrClass().getSimpleName(),
						t.getMetadata().getName());
				enqueueCR(t, OptType.delete);
			}
		});
		// init runs inside this constructor, before the subclass constructor body and its field
		// initializers.
		init();
		informerFactory.startAllRegisteredInformers();
		informerFactory.addSharedInformerEventListener(exception -> {
			log.error("Exception occurred, but caught", exception);
		});
	}

	public final void run() {
		log.info("Starting CR controller");
		// Busy-spins until the informer's cache is filled, so the lister lookups below see current
		// objects.
		while (!crSharedIndexInformer.hasSynced())
			;

		Result checkRs = (Result) ReflectAssist.invokeMothedRetry(this, "checkWithPreRun", 5);
		// A failed pre-run check aborts run() with an exception, so no queue item is processed.
		if (!checkRs.isSuc()) {
			throw new ProjectExceptionRuntime(ExceptAll.Project_default, "检查不成功，不能启动");
		}
		while (true) {
			try {
				log.info("trying to fetch item from workqueue...");
				if (workqueue.isEmpty()) {
					log.info("Work Queue is empty");
				}
				// Blocks until a key arrives; an interrupt here ends the loop through the
				// InterruptedException handler.
				Pair<String, OptType> key = workqueue.take();

				Objects.requireNonNull(key.getLeft(), "key can't be null");
				log.info(String.format("Got %s", key.getLeft()));
				// Keys that are empty or lack a '/' are logged and skipped.
				if (key == null || key.getLeft().isEmpty() || (!key.getLeft().contains("/"))) {
					log.warn(String.format("invalid resource key: %s", key));
					continue;
				}
				Result rcRs = null;
				if (key.getRight() == OptType.delete) {
					// Deleted objects are gone from the cache, so reconcile gets a null resource
					// and only the key.
					rcRs = reconcile(null, key);
				} else {
					// Get the CR resource's name from key which is in format namespace/name
					String name = key.getLeft().split("/")[1];
					CR cr = crLister.get(name);
					if (cr == null) {
						log.info(String.format("CR %s in workqueue no longer exists", name));
						continue;
					}
					rcRs = reconcile(cr, key);
					// Only after a successful reconcile is the status from getCrStatus written to
					// the cached object and patched through the status subresource; a null status
					// skips the patch.
					if (rcRs.isSuc()) {
						T crStatus = getCrStatus(cr);
						if (crStatus != null) {
							cr.setStatus(crStatus);
							crClient.inNamespace(cr.getMetadata().getNamespace()).withName(cr.getMetadata().getName())
									.patchStatus(cr);
						}
					}
				}
			} catch (InterruptedException interruptedException) {
				// Restores the interrupt flag before leaving run().
				Thread.currentThread().interrupt();
				log.info("controller interrupted..");
				return;
			} catch (RuntimeException exception) {
				log.error("Exception occurred, but caught", exception);
			}
		}
	}

	/**
	 * 将集群中的CR放到缓存中，知道消费掉
	 *
	 * @param cr
	 * @param opt
	 */
	private void enqueueCR(CR cr, OptType opt) {
		log.info("enqueueCR(" + cr.getMetadata().getName() + ")");
		// Produces the "namespace/name" key that run() later splits.
		String key = Cache.metaNamespaceKeyFunc(cr);
		log.info(String.format("Going to enqueue key %s", key));
		if (key != null && !key.isEmpty()) {
			log.info("Adding item to workqueue");
			// ArrayBlockingQueue.add throws IllegalStateException if 1024 keys are already
			// pending.
			workqueue.add(Pair.of(key, opt));
		}
	}
}
