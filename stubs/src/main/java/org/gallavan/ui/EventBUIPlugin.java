// Stand-in for the proof platform: the platform's UI plug-in, the activator of the stand-in bundle.
// Its image registry holds no images.
package org.gallavan.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class EventBUIPlugin extends AbstractUIPlugin {

	private static EventBUIPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static EventBUIPlugin getDefault() {
		return plugin;
	}
}
