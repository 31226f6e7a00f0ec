/* Stand-in for the jGpibEnet library, which no registry serves: only what GenericVxi11Driver calls. */
package jGpibEnet.dataTypes;

import org.acplt.oncrpc.XdrAble;

/**
 * Call arguments that carry a link id, set again on every attempt.
 */
public interface ParamsIfc extends XdrAble {

    void setLinkId(int linkId);
}
