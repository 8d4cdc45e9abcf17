/*
 * Describes a custom resource definition: group, plural, scope, kind, short names and versions.
 * Builds the fabric8 definition context from these values.
 */
package common.kubernetes.apiserver.crd;

import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext;

public interface ICrdDef {
    public String getDesc(); //描述

    public String getGroup();

    default public String getCrdName() {
        // Example: plural "widgets" and group "example.com" give "widgets.example.com".
        return String.format("%s.%s", getPlural(), getGroup());
    }

    public String getPlural();

    /**
     * 范围：Cluster，NameSpaced
     *
     * @return
     */
    public String getScope();

    public String getKind(); // CRD对应的Kind

    public String[] getShortNames();

    public String[] getVersions();

    default CustomResourceDefinitionContext getCrd() {
        // Only the first entry of getVersions() is used, so an empty array throws
        // ArrayIndexOutOfBoundsException.
        int versionIndex = 0;//暂时只有0
        return new CustomResourceDefinitionContext.Builder().withGroup(getGroup())
                .withName(getCrdName()).withPlural(getPlural()).withScope(getScope())
                .withVersion(getVersions()[versionIndex]).build();
    }
}
