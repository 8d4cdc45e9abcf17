/*
 * Turns an object into a display string for its Helm release status. The packer maps the object to
 * Helm flags, and HelmClient runs a list command with them. The returned releases are matched
 * either against a fixed set of release names or against the name read from a bean property of the
 * object. Each constructor enables only one of these two modes. A failed call yields "异常", and an
 * empty or unmatched list yields "未部署".
 */
package common.kubernetes.convertvalue;

import common.kubernetes.helm.HelmClient;
import common.kubernetes.helm.HelmCmd;
import common.kubernetes.helm.HelmFlags;
import common.kubernetes.helm.IConvertParams;
import common.kubernetes.helm.po.HelmInst;

import java.util.Map;

import net.wicp.tams.common.Result;
import net.wicp.tams.common.apiext.StringUtil;
import net.wicp.tams.common.callback.IConvertValue;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertValueHelmStatus<T> implements IConvertValue<T> {
    private static final Logger log = LoggerFactory.getLogger(ConvertValueHelmStatus.class);

    /**
     * Supplies the Helm flags for the list command from the object being converted.
     */
    private final IConvertParams<T> packer;

    /**
     * Property name read from the object with BeanUtils to get the release name to match.
     */
    private final String nameForNameCol;

    private final String[] fitHelmNames; //用于不知道实际值的时候只有这些值有用

    public ConvertValueHelmStatus(final IConvertParams<T> _packer, final String _nameForNameCol) {
        packer = _packer;
        nameForNameCol = _nameForNameCol;
        fitHelmNames = null;
    }

    public ConvertValueHelmStatus(final IConvertParams<T> _packer, final String[] _fitHelmNames) {
        packer = _packer;
        nameForNameCol = null;
        fitHelmNames = _fitHelmNames;
    }

    @Override
    public String getStr(T t) {
        Map<HelmFlags, String> values = packer.pack(t);
        Result call = HelmClient.call(HelmCmd.list, values);
        if (!call.isSuc()) {
            return "异常";
        }
        if (ArrayUtils.isEmpty(call.retObjs())) {
            return "未部署";
        }
        for (Object obj : call.retObjs()) {
            HelmInst helmInst = (HelmInst) obj;
            try {
                // The fixed name set is checked first; the first returned release in that set
                // decides the status.
                if (ArrayUtils.isNotEmpty(fitHelmNames) && ArrayUtils.contains(fitHelmNames, helmInst.getName())) {
                    return helmInst.getStatus();
                }
                // Example: with nameForNameCol "name" and an object whose name property is
                // "redis", a release named "redis" returns its status.
                if (StringUtil.isNotNull(nameForNameCol) && helmInst.getName().equals(BeanUtils.getProperty(t, nameForNameCol))) {
                    return helmInst.getStatus();
                }
            } catch (Exception e) {
                // A failed property read or comparison is logged and the next release is tried.
                log.error("转换失败", e);
            }
        }
        return "未部署";
    }
}
