/*
 * Adds to a definition the Java classes for the resource and its list, which CRDController uses to
 * build its client and informer.
 */
package common.kubernetes.apiserver.crd;

import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.client.CustomResourceList;

public interface ICrdRealize extends ICrdDef {

    public <CR extends CustomResource<S, T>, CRS extends CustomResourceList<CR>, S, T> Class<CR> getCrClass(); // CRD结构对应的类

    public <CR extends CustomResource<S, T>, CRS extends CustomResourceList<CR>, S, T> Class<CRS> getCrsClass(); // CR对应的列表

}
