/*
 * Launches a local H2O server as a separate Java process and cleans up the files that launch
 * created. start turns the caller's options into H2O arguments, finds the java executable under
 * the host's java home, and prepares the log directory, ice root and an optional credential file.
 * It then starts the process. The static fields carry the process handle and these paths from
 * start to the cleanup methods, so cleanup acts on whatever the latest start recorded. Callers get
 * 0 on success and 198 on any error.
 */
package com.fendanex.h2o.server;

import com.fendanex.h2o.StH2OUtil;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StH2OServer {
	/**
	 * Handle of the running server, also read by the reader thread started in start.
	 */
	public static Process h2oprocess = null;

	public static String h2ologdir = null;
	public static String h2oiceroot = null;
	public static String h2ocredential = null;
	/**
	 * Both flags record whether the directory was absent when start ran, so cleanup never removes
	 * a directory that existed beforehand.
	 */
	private static boolean h2ologdirCreated = false;
	private static boolean h2oicerootCreated = false;
	/**
	 * Processor count at class load; this is the ceiling for the nthreads option.
	 */
	private static int maxthreads = (java.lang.Runtime.getRuntime().availableProcessors());

	private StH2OServer() {
	}

	public static int start(String ip, String port, boolean ishttps, int nthreads, String maxmem, String minmem,
			String clustername, String logdir, String loglevel, String logsize, String iceroot,
			boolean bindToLocalhost, String username, String password, String h2ojar) {

		List<String> h2oargs = new ArrayList<String>();

		h2oargs.add("-ip");
		h2oargs.add(ip);
		if (bindToLocalhost) {
			h2oargs.add("-web_ip");
			h2oargs.add(ip);
		}
		h2oargs.add("-port");
		h2oargs.add(port);

		// With zero or a negative value, no -nthreads flag is passed and nthreads is set to the
		// ceiling only so the check below passes. With 8 processors, a request of 12 returns 198
		// before anything is written.
		if (nthreads > 0) {
			h2oargs.add("-nthreads");
			h2oargs.add(String.valueOf(nthreads));
		} else {
			nthreads = maxthreads;
		}

		if (nthreads > maxthreads) {
			SFIToolkit.errorln("number of threads specified exceeds total number of threads " + maxthreads);
			return (198);
		}

		System.setProperty("sys.ai.h2o.ext.core.toggle.XGBoost", "False");
		System.setProperty("sys.ai.h2o.activeProcessorCount", String.valueOf(maxthreads));

		File flogdir = null;
		String tmpd = null;
		String javahome = Macro.getGlobal("c(java_home)");
		String javabin = null;
		String cmd = null;

		// Adds exactly one separator: "/opt/jdk" and "/opt/jdk/" both yield "/opt/jdk/bin".
		if (!javahome.endsWith("/") && !javahome.endsWith("\\")) {
			javabin = javahome + File.separator + "bin";
		} else {
			javabin = javahome + "bin";
		}

		if (Platform.isWindows()) {
			cmd = javabin + File.separator + "java.exe";
		} else {
			cmd = javabin + File.separator + "java";
		}

		List<String> commands = new ArrayList<String>();
		commands.add(cmd);

		if (maxmem != null)
			commands.add("-Xmx" + maxmem);
		if (minmem != null)
			commands.add("-Xms" + minmem);

		commands.add("-jar");
		commands.add(SFIToolkit.resolvePath(h2ojar).getAbsolutePath());

		File credential = null;
		FileWriter fw = null;

		try {
			/* check logdir */
			if (logdir != null) {
				logdir = logdir.trim();
				tmpd = SFIToolkit.resolvePath(logdir).getAbsolutePath();
			} else {
				tmpd = StH2OUtil.getTempDirectory();
			}

			flogdir = new File(tmpd);
			// Reset on each call so a true left by an earlier run cannot make cleanup delete a
			// directory that already existed. mkdir creates only the last path element, so a
			// missing parent also returns 198.
			h2ologdirCreated = false;
			if (!flogdir.exists()) {
				boolean created = flogdir.mkdir();
				if (!created) {
					SFIToolkit.errorln("failed to write log");
					return (198);
				}
				h2ologdirCreated = true;
			}
			h2ologdir = flogdir.getAbsolutePath();

			/* iceroot */
			if (iceroot != null) {
				iceroot = iceroot.trim();
				h2oiceroot = SFIToolkit.resolvePath(iceroot).getAbsolutePath();
			} else {
				h2oiceroot = StH2OUtil.getTempDirectory();
			}
			// H2O, not this code, creates the ice root; the flag is taken before launch, so it
			// means "absent before H2O started".
			h2oicerootCreated = !new File(h2oiceroot).exists();
			h2oargs.add("-ice_root");
			h2oargs.add(h2oiceroot);

			/* log directory and log level */
			h2oargs.add("-log_dir");
			h2oargs.add(h2ologdir);
			h2oargs.add("-log_level");
			h2oargs.add(String.valueOf(loglevel));

			if (logsize != null) {
				h2oargs.add("-max_log_file_size");
				h2oargs.add(logsize);
			}

			/* clustername */
			h2oargs.add("-name");
			if (clustername != null) {
				h2oargs.add(clustername);
			} else {
				h2oargs.add("H2O_from_stata" + SFIToolkit.getTempName());
			}

			/* credentials */
			if (username != null && password != null) {
				// The file holds "user: password" and stays on disk until deleteConfidential
				// removes it.
				h2ocredential = SFIToolkit.getTempFile();
				credential = new File(h2ocredential);
				fw = new FileWriter(credential);
				fw.write(username + ": " + password);
				fw.close();
				h2oargs.add("-hash_login");
				h2oargs.add("-login_conf");
				h2oargs.add(h2ocredential);
			}
			
			/* skip H2O's check of the Java version */
			h2oargs.add("-allow_unsupported_java");

			commands.addAll(h2oargs);
			ProcessBuilder pb = null;
			File workDir = new File(javabin);

			pb = new ProcessBuilder(commands);
			pb.redirectError(ProcessBuilder.Redirect.DISCARD);
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);

			pb.directory(workDir);
			h2oprocess = pb.start();

			// Drains the child's standard output on its own thread so start can return at once.
			new Thread(new Runnable() {
				public void run() {
					flushResponse(h2oprocess.getInputStream());
				}
			}).start();
		} catch (Exception e) {
			// A SecurityException returns without cleanup; every other failure first removes what
			// start created.
			if (e instanceof java.lang.SecurityException) {
				SFIToolkit.errorln("failed to write log");
				return (198);
			}

			exitOnError();
			SFIToolkit.errorln("failed to start a local H2O cluster");
			return (198);
		}

		return (0);
	}

	private static void flushResponse(InputStream is) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			// Reads until end of stream; the bytes are collected only to consume them, and any
			// read error simply ends the thread.
			for (int length; (length = is.read(buffer)) != -1;) {
				result.write(buffer, 0, length);
			}
			result.flush();
			result.close();
			is.close();
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Each step checks its own path and flag, so calling this after a partial start is harmless.
	 */
	public static void exitOnError() {
		deleteLogdir();
		deleteICERoot();
		deleteConfidential();
	}

	private static void deleteLogdir() {
		if (h2ologdir != null && h2ologdirCreated) {
			File flogdir = new File(h2ologdir);
			if (flogdir.exists()) {
				// Only direct entries are deleted; if a subdirectory is not empty, it and the
				// parent directory remain.
				String[] entries = flogdir.list();
				for (String s : entries) {
					File currentFile = new File(flogdir.getPath(), s);
					currentFile.delete();
				}
				flogdir.delete();
			}
		}
	}

	private static void deleteICERoot() {
		if (h2oiceroot != null && h2oicerootCreated) {
			File ficedir = new File(h2oiceroot);
			if (ficedir.exists()) {
				String[] entries = ficedir.list();
				for (String s : entries) {
					File currentFile = new File(ficedir.getPath(), s);
					currentFile.delete();
				}
				ficedir.delete();
			}
		}
	}

	/**
	 * Unlike the directory cleanup, no created-flag is checked: whatever credential path start
	 * last recorded is removed.
	 */
	public static void deleteConfidential() {
		if (h2ocredential != null) {
			File credential = new File(h2ocredential);
			if (credential.exists()) {
				credential.delete();
			}
		}
	}
}
