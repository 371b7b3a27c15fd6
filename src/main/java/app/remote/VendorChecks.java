/*
 * Classifies a DeviceInfo by its manufacturer and model strings to decide which features the app
 * offers it. Each isAllowed method joins negated manufacturer checks with &&: most exclude four
 * manufacturers, isNotFabrikamOrArcanum excludes two, and the DSD output, PCM output and
 * upsampling gates add a fifth. Because every manufacturer check is false for a null device, each
 * isAllowed method returns true for null. Some checks compare exactly and others ignore case, so
 * the casing reported by the device matters.
 */
package app.remote;

import java.util.Arrays;
import java.util.List;

public class VendorChecks {

    /**
     * Matched ignoring case together with brightsoundName. These fields are static and not final,
     * and every check reads them at call time.
     */
    public static String northwindVendorName = "Northwind Holdings Inc.";
    public static String brightsoundName = "brightsound";
    public static List<String> northwindVendorNames = Arrays.asList("NORTHWIND");

    public static String tetraName = "tetra";
    public static List<String> tetraVendorNames = Arrays.asList("TETRA");

    /**
     * Compared exactly, so a manufacturer string with different casing does not match.
     */
    public static String arcanumName = "ARCANUM WORKS";

    /**
     * Compared exactly, like arcanumName and contosoName.
     */
    public static String fabrikamName = "Fabrikam Industries";

    public static String contosoName = "CONTOSO ENTERPRISES";

    /**
     * The two model names a W1 renderer reports, matched ignoring case; placeholders like the
     * server model names below.
     */
    public static final String MODEL_NAME = "Example W1";
    public static final String ALT_MODEL_NAME = "Example W1 Streamer";

    /**
     * True unless one of the four manufacturer checks matches. Example: manufacturer "TETRA"
     * matches isTetra, which ignores case, so the result is false.
     */
    public static boolean isAllowed(DeviceInfo device) {
        return !VendorChecks.isFabrikam(device)
                && !VendorChecks.isArcanum(device)
                && !VendorChecks.isNorthwindOrBrightsound(device)
                && !VendorChecks.isTetra(device);
    }

    /**
     * Same four exclusions as isAllowed.
     */
    public static boolean isAllowedForPlayback(DeviceInfo device) {
        return !isFabrikam(device)
                && !isArcanum(device)
                && !isNorthwindOrBrightsound(device)
                && !isTetra(device);
    }

    /**
     * Excludes only two manufacturers, so devices from the other manufacturers pass here but fail
     * isAllowed.
     */
    public static boolean isNotFabrikamOrArcanum(DeviceInfo device) {
        return !isFabrikam(device)
                && !isArcanum(device);
    }

    /**
     * Same four exclusions as isAllowed.
     */
    public static boolean isAllowedForRenderer(DeviceInfo device) {
        return !isFabrikam(device)
                && !isArcanum(device)
                && !isNorthwindOrBrightsound(device)
                && !isTetra(device);
    }

    /**
     * Same four exclusions as isAllowed.
     */
    public static boolean isAllowedForServer(DeviceInfo server) {
        return !isFabrikam(server)
                && !isArcanum(server)
                && !isNorthwindOrBrightsound(server)
                && !isTetra(server);
    }

    /**
     * Same four exclusions as isAllowed.
     */
    public static boolean isAllowedForPreamp(DeviceInfo preamp) {
        return !isFabrikam(preamp)
                && !isArcanum(preamp)
                && !isNorthwindOrBrightsound(preamp)
                && !isTetra(preamp);
    }

    /**
     * Same four exclusions as isAllowed.
     */
    public static boolean isAllowedForAmp(DeviceInfo amp) {
        return !isFabrikam(amp)
                && !isArcanum(amp)
                && !isNorthwindOrBrightsound(amp)
                && !isTetra(amp);
    }

    /**
     * Adds the contosoName check, so a device that passes isAllowed can still be refused DSD
     * output.
     */
    public static boolean isAllowedForDsdOutput(DeviceInfo device) {
        return !VendorChecks.isFabrikam(device)
                && !VendorChecks.isArcanum(device)
                && !VendorChecks.isNorthwindOrBrightsound(device)
                && !VendorChecks.isTetra(device)
                && !VendorChecks.isContoso(device);
    }

    /**
     * Same five exclusions as isAllowedForDsdOutput.
     */
    public static boolean isAllowedForPcmOutput(DeviceInfo device) {
        return !VendorChecks.isFabrikam(device)
                && !VendorChecks.isArcanum(device)
                && !VendorChecks.isNorthwindOrBrightsound(device)
                && !VendorChecks.isTetra(device)
                && !VendorChecks.isContoso(device);
    }

    /**
     * Same five exclusions as isAllowedForDsdOutput.
     */
    public static boolean isAllowedForUpsampling(DeviceInfo device) {
        return !VendorChecks.isFabrikam(device)
                && !VendorChecks.isArcanum(device)
                && !VendorChecks.isNorthwindOrBrightsound(device)
                && !VendorChecks.isTetra(device)
                && !VendorChecks.isContoso(device);
    }

    /**
     * Same four exclusions as isAllowed.
     */
    public static boolean isAllowedForVolume(DeviceInfo device) {
        return !VendorChecks.isFabrikam(device)
                && !VendorChecks.isArcanum(device)
                && !VendorChecks.isNorthwindOrBrightsound(device)
                && !VendorChecks.isTetra(device);
    }

    /**
     * Same four exclusions as isAllowed.
     */
    public static boolean isAllowedForMqa(DeviceInfo device) {
        return !VendorChecks.isFabrikam(device)
                && !VendorChecks.isArcanum(device)
                && !VendorChecks.isNorthwindOrBrightsound(device)
                && !VendorChecks.isTetra(device);
    }

    public static boolean isArcanum(DeviceInfo device) {
        return device != null && arcanumName.equals(device.manufacturer);
    }

    /**
     * Matches either of two names, ignoring case.
     */
    public static boolean isNorthwindOrBrightsound(DeviceInfo device) {
        return device != null
                && (northwindVendorName.equalsIgnoreCase(device.manufacturer)
                || brightsoundName.equalsIgnoreCase(device.manufacturer));
    }

    public static boolean isContoso(DeviceInfo device) {
        return device != null && contosoName.equals(device.manufacturer);
    }

    public static boolean isTetra(DeviceInfo device) {
        // Equivalent to device != null && ..., ignoring case.
        return device == null ? false : tetraName.equalsIgnoreCase(device.manufacturer);
    }

    public static boolean isFabrikam(DeviceInfo device) {
        return device != null && fabrikamName.equals(device.manufacturer);
    }

    /**
     * The device must first pass isAllowedForPlayback; its model must then equal one of two server
     * names, ignoring case. A null device gives false.
     */
    public static boolean isServerModelOneOrTwo(DeviceInfo device) {
        return VendorChecks.isAllowedForPlayback(device)
                && (device != null
                && (device.model.equalsIgnoreCase("Example One Music Server")
                || device.model.equalsIgnoreCase("Example Two Music Server")));
    }

    public static boolean isServerModelOne(DeviceInfo device) {
        // Unlike isServerModelOneOrTwo, applies no manufacturer check.
        return device != null && device.model.equalsIgnoreCase("Example One Music Server");
    }

    /**
     * The amplifier by its model name, matched ignoring case, for firmware that does not report
     * the model itself.
     */
    public static boolean isDsdModel(DeviceInfo device) {
        // The literal is the receiver, so a null model gives false instead of throwing.
        return device != null && "Example Amp".equalsIgnoreCase(device.model);
    }
}
