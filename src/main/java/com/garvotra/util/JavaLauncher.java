package com.garvotra.util;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Java;

/**
 * An Ant Java task needs a project, name and target before it can run. Outside an Ant build
 * nothing sets them, so they are set here; getProject() is used for the classpath Path.
 * Used to spawn the database server (DataMain) and the updater (Updater).
 */
public class JavaLauncher extends Java
{
	public JavaLauncher()
	{
		super();
		this.project = new Project();
		this.project.init();
		this.taskType = "java";
		this.taskName = "java";
		this.target = new Target();
	}
}
