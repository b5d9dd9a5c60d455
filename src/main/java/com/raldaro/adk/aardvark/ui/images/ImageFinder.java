/*
 * Loads icon images from classpath resources next to this class and caches them in static maps,
 * one map per variant. getImage returns the plain icon keyed by resource name. getDisabledImage
 * builds a grayed copy from that icon, and getErrorIcon builds a reddish, lightened copy of any
 * icon using redFilter. Each variant is built once and then served from its map, so callers share
 * the same ImageIcon objects. The constants are resource names to pass to these methods.
 */
package com.raldaro.adk.aardvark.ui.images;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;

public class ImageFinder {

    public static final String SPLASH_SCREEN="adk_splash.gif";
    public static final String ADD_COLUMNS_ICON="adk-icn-add-columns.gif";
    public static final String ACTION_ICON="adk-icn-rule-action.gif";
    public static final String AGENT_ICON="adk-icn-agent.gif";
    public static final String ALARM_ACTION_ICON="adk-icn-alarm-action.gif";
    public static final String APPLY_CONFIG_ICON="applyconfig_16.gif";
    public static final String CLOSE_ICON="close_16.gif";
    public static final String COMMAND_ICON="adk-icn-proc-comand.gif";
    public static final String CONNECTION_ICON="adk-icn-not-connected.gif";
    public static final String CONNECTIONS_ICON="adk-icn-connections.gif";
    public static final String COPY_ICON="copy_16.gif";
    public static final String PASTE_ICON="paste_16.gif";
    public static final String CUT_ICON="cut_18.gif";
    public static final String CROSS_ICON="crossed_18.gif";
    public static final String CUSTOMER_OBJECT_ICON="adk-icn-c-obejcts-generic.gif";
    public static final String CUSTOMER_OBJECTS_ICON="adk-icn-custom-objects.gif";
    public static final String DATASTORE_ICON="qco_icn_dbdisconnected_16.gif";
    public static final String CUSTOMER_OBJECT_TEMPLATE_ICON="adk-icn-co-template.gif";
    public static final String CUSTOMER_OBJECT_TEMPLATES_ICON="adk-icn-co-templates.gif";
    public static final String DELETE_ICON="adk-icn-delete.gif";
    public static final String DERIVED_ICON="adk-icn-derved-expression.gif";
    public static final String DUPLICATE_ICON="adk-icn-dublicate-obejct.gif";
    public static final String EXECUTE_ICON="adk-icn-execute.gif";
    public static final String EXPORT_ICON="adk-icn-export.gif";
    public static final String EYE_ICON="eye_18.gif";
    public static final String IMPORT_ICON="adk-icn-import.gif";
    public static final String KEY_ICON="adk-icn-key.gif";
    public static final String NEW_ACTION_ICON="adk-icn-new-rule-action.gif";
    public static final String NEW_ALARM_ACTION_ICON="adk-icn-new-alarm-action.gif";
    public static final String NEW_CUSTOMER_OBJECT_ICON="adk-icn-new-cobejcts.gif";
    public static final String NEW_COLUMN_ICON="adk-icn-new-colomn.gif";
    public static final String NEW_COMMAND_ICON="adk-icn-new-comand.gif";
    public static final String NEW_CONNECTION_ICON="adk-icn-new-connection.gif";
    public static final String NEW_CUSTOMER_OBJECT_TEMPLATE_ICON="adk-icn-new-default-obejcts.gif";
    public static final String NEW_OUTAGE_ICON="adk-icn-new-outage.gif";
    public static final String NEW_PACKAGE_ICON="adk-icn-new-package.gif";
    public static final String NEW_PLUGIN_ICON="adk-icn-new-plugin.gif";
    public static final String NEW_PROCEDURE_ICON="adk-icn-new-proc.gif";
    public static final String NEW_PROCEDURE_FROM_EXEC_ICON="adk-icn-new-proc-from-exec.gif";
    public static final String NEW_QUERY_ICON="adk-icn-new-query.gif";
    public static final String NEW_RULE_ICON="adk-icn-new-rule.gif";
    public static final String OUTAGE_ICON="adk-icn-outage.gif";
    public static final String OUTAGES_ICON="adk-icn-outages.gif";
    public static final String PACKAGE_ICON="adk-icn-package-generic.gif";
    public static final String PACKAGES_ICON="adk-icn-package-standard.gif";
    public static final String PAUSE_ICON="adk-icn-pause.gif";
    public static final String PLUGIN_ICON="adk-icn-plugin.gif";
    public static final String COLLECTOR_ICON="adk-icn-plugin-colector.gif";
    public static final String PROCEDURE_ICON="adk-icn-proc.gif";
    public static final String PROCEDURES_ICON="adk-icn-procedures.gif";
    public static final String PRODUCT_ICON= "adk-icn-product.gif";
    public static final String QUERY_ICON="adk-icn-proc-query.gif";
    public static final String QUERY_CALLABLE_ICON="adk-icn-proc-query-callable.gif";
    public static final String QUERY_CALLABLE_GRP_ICON="adk-icn-proc-query-callable-grp.gif";
    public static final String REFRESH_ICON="refresh_16.gif";
    public static final String RESUME_ICON="adk-icn-resume.gif";
    public static final String RULE_ICON="adk-icn-rule-generic.gif";
    public static final String RULES_ICON="adk-icn-rules.gif";
    public static final String RULE_CHANGED_ICON="adk-icn-rule-overwritten.gif";
    public static final String SAVE_ICON="save_16.gif";
    public static final String SEARCH_AGAIN_ICON="adk-icn-search-again.gif";
    public static final String SEARCH_ICON="adk-icn-search.gif";
    public static final String SPOTLIGHT_ICON="spotlight_16.gif";
    public static final String STOP_ICON="stop_16.gif";
    public static final String TECHNOLOGY_ICON="adk-icn-technology.gif";
    public static final String TICK_ICON="tick_18.gif";
    public static final String TXT_FILE_ICON="txt_16.gif";
    public static final String UPDATE_AGENT_ICON="adk-icn-update-agent.gif";
    public static final String VALIDATE_ICON="adk-icn-validate.gif";
    public static final String WIKI_ICON="adk-icn-wiki.gif";
    public static final String XML_FILE_ICON="adk-icn-xml.gif";
    public static final String ZIP_FILE_ICON="zip_16.gif";
    public static final String INFO_ICON="info_32.gif";
    public static final String LEVEL_OFF="level_off_16.gif";
    public static final String LEVEL_TRACE="level_trace_16.gif";
    public static final String LEVEL_DEBUG="level_debug_16.gif";
    public static final String LEVEL_INFO="level_info_16.gif";
    public static final String LEVEL_WARN="level_warn_16.gif";
    public static final String LEVEL_ERROR="level_error_16.gif";
    public static final String LEVEL_FATAL="level_fatal_16.gif";
    public static final String LEVEL_ALL="level_all_16.gif";

	public static final String FORWARD_ICON = "adk-icn-forward.gif";
	public static final String BACK_ICON = "adk-icn-back.gif";

    /**
     * Created lazily so that its getClass() can anchor resource lookups; a subclass instance
     * stored here would move lookups to the subclass's package.
     */
    protected static ImageFinder instance;

    /**
     * Name-to-icon caches that store only found resources, so a missing name is looked up again on
     * every call and keeps returning null.
     */
    private static final Map<String,ImageIcon> iconMap = new HashMap<String,ImageIcon>();
    private static final Map<String,ImageIcon> disabledIconMap = new HashMap<String,ImageIcon>();
    /**
     * Keyed by the ImageIcon object passed in, so passing the shared icon from getImage reuses the
     * cached red copy.
     */
    private static final Map<ImageIcon,ImageIcon> errorIconMap = new HashMap<ImageIcon,ImageIcon>();

    public static ImageIcon getImage(String name) {
        if (instance==null) {
            instance = new ImageFinder();
        }
        ImageIcon icon = iconMap.get(name);
        if (icon==null) {
        	// A name without a leading slash resolves relative to the package of instance's class,
        	// here com/raldaro/adk/aardvark/ui/images.
        	URL iconUrl = instance.getClass().getResource(name); 
	        if (iconUrl!=null) {
	            icon = new ImageIcon(iconUrl);
	            iconMap.put(name,icon);
	        }
        }
        return icon;
    }
    
    public static ImageIcon getDisabledImage(String name) {
        if (instance==null) {
            instance = new ImageFinder();
        }
        ImageIcon icon = disabledIconMap.get(name);
        if (icon==null) {
            // Requires a name that getImage can resolve, because its result is used directly.
            icon = getImage(name);
            // GrayFilter.createDisabledImage gives the standard Swing disabled look; the grayed
            // copy is cached separately from the plain one under the same name.
            icon = new ImageIcon(GrayFilter.createDisabledImage(icon.getImage()));
            disabledIconMap.put(name,icon);
        }
        return icon;
    }

    public static ImageIcon getErrorIcon(ImageIcon icon) {
        ImageIcon red = errorIconMap.get(icon);
        if (red==null) {
            ImageProducer prod;
            // Wraps the icon's pixel source with redFilter, so the original icon is left
            // unchanged.
            prod = new FilteredImageSource(icon.getImage().getSource(),redFilter);
            Image redImage = Toolkit.getDefaultToolkit().createImage(prod); 
            red = new ImageIcon(redImage);
            errorIconMap.put(icon,red);
        }
        return red;
    }
    
    /**
     * Turns each pixel into a lightened red tint while keeping its alpha. Setting
     * canFilterIndexColorModel lets RGBImageFilter filter a palette instead of each pixel, which
     * holds because filterRGB ignores x and y.
     */
    protected static final RGBImageFilter redFilter = new RGBImageFilter() {
        { canFilterIndexColorModel = true; }
    
        public int filterRGB(int x,int y, int rgb) {
            // The weighted brightness is divided by 3, so gray stays at or below about 85 here;
            // black gives 0.
            int gray = (int)((0.3 * ((rgb>>16)&0xff) + 0.59 * ((rgb>>8)&0xff) + 0.11 * (rgb&0xff)) / 3);
            // move halfway towards white
            gray = 255 - ((255-gray) * 50 / 100);
            if (gray<0)   gray = 0;
            if (gray>255) gray = 255;
            // Red gets the full value and green and blue get half of it; black ends as 0x804040
            // under its original alpha byte.
            int red = gray;
            gray /= 2;
            return (rgb&0xff000000) | (red<<16) | (gray<<8) | (gray<<0);

        }
    
    };
    
    
}
