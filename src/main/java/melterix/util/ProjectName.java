/*
 * Holds a project name: a given path's parent folder, or the default otherwise.
 */
package melterix.util;

import java.io.File;

public class ProjectName {
	
	private String name = "Melterix";
	
	public ProjectName(String absPath) {
		String[] parts = absPath.split(File.separator);
		name = parts[parts.length - 2];
	}
	
	public ProjectName() {
	}

	public String getName() {
		return name;
	}
	
}
