/*
 * Holds one release from helm list JSON output; Jackson fills name and status through the setters
 * and skips every other field.
 */
package common.kubernetes.helm.po;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * helm list -o json 中的一个release
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HelmInst {
    private String name;
    private String status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
