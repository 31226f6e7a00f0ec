/* Stand-in for the jGpibEnet library, which no registry serves: only what GenericVxi11Driver calls. */
package jGpibEnet.controllers;

public enum ControllerType {
    ICS8065, AglientE5810A
}
