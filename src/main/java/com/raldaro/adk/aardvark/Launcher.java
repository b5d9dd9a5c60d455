/*
 * Starts the desktop tool. main shows a splash window, sets up global services (a column type
 * locator, the Python system state, the product, i18n, look and feel), starts locale preloading
 * and registers a shutdown hook that closes the agent connection. It then builds and shows the
 * main dialog, connecting to the address in the first argument if one is given. Any exception
 * during startup is shown in an error dialog, and the splash is hidden in either case.
 */
package com.raldaro.adk.aardvark;

import com.raldaro.adk.aardvark.ui.MainDialog;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.data.ColumnDataTypeLocator;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;

import java.util.Locale;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JWindow;

import org.python.core.PySystemState;

public class Launcher {
	private static final Log log;
	static {
		// Logging is configured in the static block before the Log field is created, so the logger
		// picks up that configuration.
		AgentLogManager.initialise("log4j_aardvark.properties");
		log = new Log(Launcher.class);
	}
	
	/**
	 * Spawn off a separate lower-priority thread to cause all Java locales to be pre-loaded.
	 */
	protected static void preloadLocales() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Locale.getAvailableLocales();
			}
		});
		// One step below the caller's priority, so loading the locale list competes less with the
		// startup work on the main thread.
		t.setPriority(Thread.currentThread().getPriority()-1);
		t.start();
	}
	
	public static void main(String[] args) {
		
		final JWindow splash = new JWindow();
		splash.getContentPane().add(new JLabel(ImageFinder.getImage("adk_splash.gif")));
		splash.pack();
		SwingUtils.centreDialog(splash);
		splash.setVisible(true);
		
		try {
			AbstractIdentifier.setColumnDataTypeLocator(new SimpleColumnDataTypeLocator());
			PySystemState.initialize(new Properties(), null, null, null);
			if (log.isInfo()) log.info("Instantiating MainDialog");
			
			Product.setProduct(new Product(false, false, false, null, null, false, false, false, false, false, false));
			I18n.getInstance().initialize();
			
	        if (log.isInfo()) log.info("Setting up Look-and-Feel");
			SwingUtils.tweakPLAF();
			
			Launcher.preloadLocales();
	        
	        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				@Override
				public void run() {
					ConnectManager.closeConnection("Aardvark closed");
				}
	        }));
	        
			MainDialog dlg = new MainDialog();
			// The main dialog becomes the handler for exceptions that escape any thread.
			java.lang.Thread.setDefaultUncaughtExceptionHandler(dlg);
			if (log.isInfo()) log.info("Displaying MainDialog");
			// Registered before initialize and setVisible.
			Dialogs.setMainComponent(dlg);
			dlg.initialize();
			dlg.setVisible(true);
			// Only a non-empty first argument starts a connection; further arguments are ignored.
			if (args.length > 0 && !Strings.isNullOrEmpty(args[0])) {
				dlg.connectToAgent(args[0], false, true);
			}
		} catch (Exception ex) {
			Dialogs.showErrorDialog("Error showing MainDialog", ex);
		}
		
		splash.setVisible(false);
	}
	
	
	/**
	 * A very simple implementation of ColumnDataTypeLocator, which treats every column as a string.
	 */
	static class SimpleColumnDataTypeLocator implements ColumnDataTypeLocator {
		public DataType findColumnDataType(Identifier identifier) {
			return DataType.STRING;
		}
	}
}
