/*
 * Test helper that makes java.io.File objects act as IProject and IFile through dynamic proxies.
 * Each proxy's handler holds one file and answers a fixed set of method names by looking at the
 * disk, so tests can run without a workspace. create makes a temporary folder, and write puts a
 * file into it by reaching through the project proxy to its handler. Any method not handled throws
 * UnsupportedOperationException.
 */
package org.gallavan.texteditor.ui;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A project folder on disk whose files are handed out as workspace resources, answering the
 * calls that the component database makes on them, so that tests run without a workspace.
 */
public final class TestProject implements InvocationHandler {

	private final File file;

	private TestProject(File file) {
		this.file = file;
	}

	/** A new, empty project folder. */
	public static IProject create() throws IOException {
		File folder = Files.createTempDirectory("project").toFile();
		folder.deleteOnExit();
		return (IProject) handle(folder, IProject.class);
	}

	/** Writes the file into the project and returns it. */
	public static IFile write(IProject project, String name, String text) throws IOException {
		// Only works on a project made by create, because the cast requires this handler.
		File file = new File(((TestProject) Proxy.getInvocationHandler(project)).file, name);
		Files.writeString(file.toPath(), text);
		// Registered after the folder, so at exit this file is deleted before its folder, leaving
		// the folder empty when its own deletion runs.
		file.deleteOnExit();
		return (IFile) handle(file, IFile.class);
	}

	private static Object handle(File file, Class<?> type) {
		return Proxy.newProxyInstance(TestProject.class.getClassLoader(), new Class<?>[] { type },
				new TestProject(file));
	}

	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = file.getName();
		switch (method.getName()) {
		case "getName":
			return name;
		case "getFileExtension":
			// For example, "m.bum" gives "bum", and a name with no dot gives null.
			return name.lastIndexOf('.') < 0 ? null : name.substring(name.lastIndexOf('.') + 1);
		case "getLocation":
			return new Path(file.getAbsolutePath());
		case "exists":
			return Boolean.valueOf(file.exists());
		case "getParent":
			// The parent is always handed out as a project.
			return handle(file.getParentFile(), IProject.class);
		case "getFile":
			return handle(new File(file, ((IPath) args[0]).toOSString()), IFile.class);
		case "members":
			File[] files = file.listFiles();
			// Every entry becomes an IFile handle, including subfolders.
			IResource[] members = new IResource[files.length];
			for (int i = 0; i < files.length; i++)
				members[i] = (IResource) handle(files[i], IFile.class);
			return members;
		case "equals":
			// Two handles are equal when they wrap the same file, whatever interface they present.
			// hashCode below follows the same rule.
			return Boolean.valueOf(args[0] != null && Proxy.isProxyClass(args[0].getClass())
					&& Proxy.getInvocationHandler(args[0]) instanceof TestProject
					&& ((TestProject) Proxy.getInvocationHandler(args[0])).file.equals(file));
		case "hashCode":
			return Integer.valueOf(file.hashCode());
		case "toString":
			return file.toString();
		default:
			throw new UnsupportedOperationException(method.getName());
		}
	}
}
