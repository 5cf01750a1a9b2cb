package org.gallavan.texteditor.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the Event-B text editor plug-in.
 */
public class TextEditorPlugin extends AbstractUIPlugin {

	/**
	 * The preference that switches the marking of occurrences on and off.
	 */
	public static final String MARK_OCCURRENCES = "org.gallavan.texteditor.ui.markOccurrences";

	private static TextEditorPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		getPreferenceStore().setDefault(MARK_OCCURRENCES, true);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static TextEditorPlugin getPlugin() {
		return plugin;
	}
}
