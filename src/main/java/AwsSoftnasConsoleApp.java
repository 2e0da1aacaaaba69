/*
 * Meters this instance's storage use to the AWS Marketplace Metering service every hour and
 * escalates when metering keeps failing. Run without arguments, main checks the instance's product
 * code, does a dry-run metering call, keeps a failure counter in a properties file, recreates a
 * start marker file and relaunches this jar in the background with "start". In "start" or "resume"
 * mode it schedules an hourly task aligned to the minute of the marker's creation time. Each
 * failed run raises the stored counter and, past set thresholds, stops NAS services and then halts
 * the machine; a success resets the counter and restarts stopped services. The static counter,
 * startDate and shuttingDown are shared between main, the scheduler thread and the shutdown hook.
 */
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.StopInstancesRequest;
import com.amazonaws.services.marketplacemetering.AWSMarketplaceMeteringClient;
import com.amazonaws.services.marketplacemetering.model.MeterUsageRequest;
import com.amazonaws.services.marketplacemetering.model.MeterUsageResult;
import com.amazonaws.util.EC2MetadataUtils;
import com.amazonaws.util.VersionInfoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AwsSoftnasConsoleApp {

	/**
	 * Consecutive failed metering attempts. Because the task runs hourly, each step is roughly one
	 * hour without success. It is mirrored in the "counter" key of the ini file so it survives
	 * restarts.
	 */
	private static int counter = 0;
	/**
	 * Reference time whose minute-of-hour sets when each hourly run fires; null until read from
	 * the marker file or set when the marker is created.
	 */
	private static Date startDate = null;
	/**
	 * Set by the scheduled task just before it halts or stops the instance, so the shutdown hook
	 * does not relaunch the process.
	 */
	public static boolean shuttingDown = false;
	/**
	 * Codes in this set get a 1 TB billing minimum and are accepted by checkFCPProductCode; main
	 * fills it before anything reads it.
	 */
	private static final HashSet<String> PRODUCT_CODES = new HashSet<String>();
	/**
	 * Codes in this set get a 5 TB billing minimum and are also accepted by checkFCPProductCode.
	 */
	private static final HashSet<String> TB5_PRODUCT_CODES = new HashSet<String>();
	private static final String iniFilePath = "/var/www/softnas/config/fcp.ini";
	private static final String fcpStartFilePath = "/var/www/softnas/config/fcp_start";
	private static final String fcpShutdownFilePath = "/var/www/softnas/config/shutdown_start";
	/**
	 * One worker thread runs the hourly metering task.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private static final String logit = "/var/www/softnas/snserver/log-it.php";
	private static final String stopNasServices = "/var/www/softnas/scripts/stop-nasservices.sh";
	private static final String startNasServices = "/var/www/softnas/scripts/start-nasservices.sh";
	private static final String phpBin = "/usr/bin/php";
	
	/**
	 * Usage dimension sent with every metering and dry-run request.
	 */
	private static final String dimension = "AccumulatedData";

	/**
	 * write to log file
	 * @param level 
	 * @param message 
	 */
	private static void logit(String level, String message) 
	{
		String logFile = "snserv.log";
        String inifile = "softnas.ini";
        log(level, message, logFile, inifile);
	}


	private static void logit(String level, String message, String logFile) 
	{
		String inifile = "softnas.ini";
        log(level, message, logFile, inifile);
	}

	private static void logit(String level, String message, String logFile, String inifile) 
	{
        log(level, message, logFile, inifile);
	}

	/**
	 * Hands the entry to an external PHP script, passing the ini option, log file, level and
	 * message as separate arguments. Exceptions from starting or waiting on the process are caught
	 * and dropped, so a logging failure does not interrupt the caller.
	 */
	private static void log(String level, String message, String logFile, String inifile) 
	{
		String iniFileArg = "--inifile=" + inifile;
		ProcessBuilder pb = new ProcessBuilder(phpBin, logit, iniFileArg, logFile, level, message);
		Process p;
		try 
		{
			p = pb.start();
			if (p.waitFor() != 0) 
			{
				BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream()));
			}
		} 
		catch (Exception e) 
		{

		}
	}
	/**
	 * Renders one stack frame per line, each ending in a newline; the exception message and its
	 * causes are not included.
	 */
	public static String stackTraceToString(Throwable e) {
	    StringBuilder sb = new StringBuilder();
	    for (StackTraceElement element : e.getStackTrace()) {
	        sb.append(element.toString());
	        sb.append("\n");
	    }
	    return sb.toString();
	}
	/**
	 * Schedule task
	 * @param productCode 
	 */
	private static void startScheduleTask(final String productCode) 
	{
		// Hourly task body: meters usage once and acts on the counter value after incrementing it.
		final Runnable r = new Runnable() 
		{
			public void run() 
			{
				try 
				{
					logit("debug", "Run MeterUsage function", "meterusage.log", "fcp.ini");
					// Escalation on failure, with counter starting at 0: the first failure makes
					// it 1 and logs "17 hours". From 18 through 35 each run stops NAS services. At
					// exactly 36 the OS is halted with init 0. From 37 through 40 the instance is
					// stopped through the EC2 API. Above 40, several OS halt commands run and the
					// EC2 stop is also issued.
					if (!meterUsage(productCode)) 
					{
						incrementCounter();
						if (counter < 18) 
						{
							logit("error", "Can not connect to AWS Billing Endpoint. Please correct Network Access! Stopping NAS services in " + (18 - counter) + " hours");
						} 
						else if (counter >= 18 && counter < 36) 
						{
							logit("error", "Can not connect to AWS Billing Endpoint. Please correct Network Access! Stopping NAS services!");
							logit("Debug", "Stopping NAS services", "meterusage.log", "fcp.ini");
							Runtime.getRuntime().exec(stopNasServices);
						} 
						else if (counter == 36) 
						{
							shuttingDown = true;
							logit("Debug", "Shutting down the instance 1.x", "meterusage.log", "fcp.ini");
							Runtime.getRuntime().exec("init 0");
						} 
						else if (counter >= 37 && counter <= 40) 
						{
							shuttingDown = true;
							logit("Debug", "Shutting down the instance 2.x", "meterusage.log", "fcp.ini");
							AmazonEC2 ec2 = new AmazonEC2Client(new InstanceProfileCredentialsProvider().getCredentials());
							ec2.stopInstances(new StopInstancesRequest().withInstanceIds(EC2MetadataUtils.getInstanceId()));
						} 
						else if (counter > 40) 
						{
							shuttingDown = true;
							logit("Debug", "Shutting down the instance 3.x", "meterusage.log", "fcp.ini");
							Runtime.getRuntime().exec("init 0"); 
							Runtime.getRuntime().exec("shutdown -H now"); 
							Runtime.getRuntime().exec("reboot");
							AmazonEC2 ec2 = new AmazonEC2Client(new InstanceProfileCredentialsProvider().getCredentials());
							ec2.stopInstances(new StopInstancesRequest().withInstanceIds(EC2MetadataUtils.getInstanceId()));
						}
					} 
					else 
					{
						// A counter of 18 or more means earlier runs stopped NAS services, so they
						// are started again before the counter is reset and persisted.
						if (counter >= 18) 
						{
							//Restart nasservices
							logit("info", "Starting NAS services!");
							logit("Debug", "Starting NAS services!", "meterusage.log", "fcp.ini");
							Runtime.getRuntime().exec(startNasServices);
						}
						setCounter(0);
					}
				} 
				catch (Exception ex) 
				{
					// Reached when something in the ladder throws, such as exec or persisting the
					// counter. It logs using the value before incrementing, then stops services
					// from 18 through 35 and halts at 36 or above.
					try 
					{
						logit("error", "Can not connect to AWS Billing Endpoint. Please correct Network Access! Stopping NAS services in " + (18 - counter) + " hours");
						incrementCounter();
						if (counter >= 18 && counter < 36) 
						{
							Runtime.getRuntime().exec(stopNasServices);
						} 
						else if (counter >= 36) 
						{
							Runtime.getRuntime().exec("shutdown -h now");
						}
					} 
					catch (Exception e) 
					{
						logit("debug", e.toString(), "meterusage.log", "fcp.ini");
					}
				}
			}
		};
		// Falls back to the current time when the marker file is missing or its attributes cannot
		// be read.
		if (startDate == null) 
		{
			try 
			{
				startDate = getStartFcpFileDate();
			} 
			catch (Exception e) 
			{
				startDate = new Date();
			}
		}
		Calendar startCalendar = GregorianCalendar.getInstance();
		Calendar nowCalendar = GregorianCalendar.getInstance();
		startCalendar.setTime(startDate);
		nowCalendar.setTime(new Date());
		// Only minutes are compared. For a start minute of 15, minute 10 gives a delay of 5, and
		// minute 40 gives 60 - 25 = 35; both make runs fire at minute 15 of each hour. Equal
		// minutes give a delay of 0, so the first run is immediate.
		int startDateMinutes = startCalendar.get(Calendar.MINUTE);
		int nowMinutes = nowCalendar.get(Calendar.MINUTE);
		int delay;
		if (nowMinutes <= startDateMinutes) 
		{
			delay = (Math.abs(nowMinutes - startDateMinutes));
		} 
		else 
		{
			delay = (60 - Math.abs(nowMinutes - startDateMinutes));
		}
		final int initialDelay = delay;
		logit("debug", "Initial delay: " + initialDelay, "meterusage.log", "fcp.ini");
		// A short-lived thread submits the task. The scheduler's worker then repeats it every 60
		// minutes after initialDelay, which keeps the JVM running after main returns.
		new Thread(new Runnable() 
		{
			public void run() 
			{
				logit("debug", "Inner Thread", "meterusage.log", "fcp.ini");
				scheduler.scheduleAtFixedRate(r, initialDelay, 60, TimeUnit.MINUTES);
			}
		}).start();
	}
	/**
	 * Return the shutdown hook
	 * @return Thread
	 */
	private static Thread shutdownHook() 
	{
		// On a JVM exit that runs shutdown hooks, the hook starts a fresh background copy unless
		// the task itself set shuttingDown before halting.
		return new Thread(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					if (!shuttingDown) 
					{
						runBackgroundTask();
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}

			}
		});
	}
	/**
	 * Create the shutdown file shutdown_start
	 * @return boolean
	 * @throws IOException 
	 */
	private static boolean createShutdownFcpFile() throws IOException 
	{
		// Deleting first lets createNewFile make a fresh empty file and return true instead of
		// false for an existing one.
		File f = new File(fcpShutdownFilePath);
		if (f.exists() && !f.isDirectory()) 
		{
			f.delete();
		}
		return f.createNewFile();
	}

	/**
	 * Returns the first instance product code from EC2 metadata that is in either set, or an empty
	 * string. Callers treat the empty string as "not a metered instance" and exit.
	 */
	static String checkFCPProductCode() 
	{
		List<String> codes = EC2MetadataUtils.getProductCodes();
		logit("debug", "Product code count : " + codes.size(), "meterusage.log", "fcp.ini");
		for (final String code : codes) 
		{
			logit("debug", "Product code : " + code, "meterusage.log", "fcp.ini");
			if (PRODUCT_CODES.contains(code) || TB5_PRODUCT_CODES.contains(code)) 
			{
				return code;
			}
		}
		return "";
	}

	/**
	 * Makes the ini file's loglevel equal level while keeping other keys such as counter. An
	 * existing file is rewritten only when the value differs.
	 */
	private static void createFcpIniFile(String level) throws FileNotFoundException, IOException 
	{
		Properties props = new Properties();
		File f = new File(iniFilePath);
		if (f.exists() && !f.isDirectory()) 
		{
			try (FileInputStream in = new FileInputStream(iniFilePath)) 
			{
				props.load(in);
			}
			if (!level.equals(props.getProperty("loglevel"))) 
			{
				props.setProperty("loglevel", level);
				try (FileOutputStream out = new FileOutputStream(iniFilePath)) 
				{
					props.store(out, null);
				}
			}
		} 
		else 
		{
			f.createNewFile();
			props.setProperty("loglevel", level);
			try (FileOutputStream out = new FileOutputStream(iniFilePath)) 
			{
				props.store(out, null);
			}
		}
	}

	/**
	 * Loads the "counter" key into the static field; a missing key gives 0. If the file is
	 * missing, it is created holding the current in-memory value. A non-numeric value makes
	 * parseInt throw NumberFormatException.
	 */
	private static int loadCounter() throws IOException 
	{
		Properties props = new Properties();
		File f = new File(iniFilePath);
		if (f.exists() && !f.isDirectory()) 
		{
			try (FileInputStream in = new FileInputStream(iniFilePath)) 
			{
				props.load(in);
			}
			String s = props.getProperty("counter");
			counter = (s == null) ? 0 : Integer.parseInt(s);
		} 
		else 
		{
			f.createNewFile();
			props.setProperty("counter", Integer.toString(counter));
			try (FileOutputStream out = new FileOutputStream(iniFilePath)) 
			{
				props.store(out, null);
			}
		}
		return counter;
	}

	/**
	 * Re-reads the persisted value, which loadCounter also assigns to the static field, and
	 * returns it.
	 */
	static int getCounter() throws IOException 
	{
		int propCounter = loadCounter();
		if (counter != propCounter) 
		{
			setCounter(counter);
		}
		return counter;
	}

	/**
	 * Read-modify-write, so other keys such as loglevel survive. The in-memory value is updated
	 * first, so it changes even if writing the file then fails.
	 */
	private static int setCounter(int newcounter) throws IOException 
	{
		counter = newcounter;
		Properties props = new Properties();
		File f = new File(iniFilePath);
		if (f.exists() && !f.isDirectory()) 
		{
			try (FileInputStream in = new FileInputStream(iniFilePath)) 
			{
				props.load(in);
			}
		} 
		else 
		{
			f.createNewFile();
		}
		props.setProperty("counter", Integer.toString(counter));
		try (FileOutputStream out = new FileOutputStream(iniFilePath)) 
		{
			props.store(out, null);
		}
		return counter;
	}

	/**
	 * Raises the in-memory counter, then persists it through setCounter.
	 */
	static int incrementCounter() throws IOException 
	{
		counter++;
		setCounter(counter);
		return counter;
	}

	static Date getStartDate() 
	{
		return startDate;
	}
	/**
	 * Create fcp_start
	 * @return boolean 
	 * @throws IOException 
	 */
	private static boolean createStartFcpFile() throws IOException 
	{
		// Recreating the marker gives it a fresh creation time matching startDate. The background
		// process later reads that time to align its hourly runs.
		File f = new File(fcpStartFilePath);
		if (f.exists() && !f.isDirectory()) 
		{
			f.delete();
		}
		startDate = new Date();
		return f.createNewFile();

	}

	/**
	 * Throws FileNotFoundException when the marker is absent. In start mode main calls this
	 * directly, so a missing marker ends main with that exception before anything is scheduled.
	 */
	private static Date getStartFcpFileDate() throws IOException 
	{
		File f = new File(fcpStartFilePath);
		if (f.exists() && !f.isDirectory()) 
		{
			BasicFileAttributes attr = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
			return new Date(attr.creationTime().to(TimeUnit.MILLISECONDS));
		}
		throw new FileNotFoundException();
	}
	/**
	 * 
	 * Major function to submit metering data for given product code
	 * @param productCode
	 * @return boolean
	 */
	private static boolean meterUsage(String productCode) 
	{
		// Builds a live request from instance-profile credentials, the current region, the product
		// code, the current time, usage in whole TB and the dimension. Any exception, such as no
		// credentials or an unreachable endpoint, is logged and reported as false, which the
		// hourly task counts as a failure.
		try 
		{
			 logit("debug", "Get credentials from instance", "meterusage.log", "fcp.ini");
			AWSCredentials credentials = new InstanceProfileCredentialsProvider().getCredentials();
			logit("debug", "Create new Metring Client()", "meterusage.log", "fcp.ini");
			AWSMarketplaceMeteringClient MetringClient = new AWSMarketplaceMeteringClient();
			logit("debug", "Set Region Endpoint: " + Regions.getCurrentRegion(), "meterusage.log", "fcp.ini");
			Region region = Regions.getCurrentRegion();
			MetringClient.setRegion(region);
			logit("debug", "create new usage request", "meterusage.log", "fcp.ini");
			MeterUsageRequest usageRequest = new MeterUsageRequest();
			logit("debug", "set request credentials: " + credentials.toString(), "meterusage.log", "fcp.ini");
			usageRequest.setRequestCredentials(credentials);
			logit("debug", "set Product Code: " + productCode, "meterusage.log", "fcp.ini");
			usageRequest.setProductCode(productCode);
			logit("debug", "Set Timestamp usage: " + new Date().toString(), "meterusage.log", "fcp.ini");
			usageRequest.setTimestamp(new Date());
			int quantiy = getUsedStorageCapacity(productCode);			
			logit("debug", "Set quantity: " + quantiy + "  Unit: TB", "meterusage.log", "fcp.ini");
			usageRequest.setUsageQuantity(quantiy);
			logit("debug", "Set dimension : Dimensions: ebsstorage", "meterusage.log", "fcp.ini");
			usageRequest.setUsageDimension(dimension);
			logit("debug", "Call main function meterUsage", "meterusage.log", "fcp.ini");
			MeterUsageResult result = MetringClient.meterUsage(usageRequest);
			logit("debug", "Result : " + result.toString(), "meterusage.log", "fcp.ini");
			return true;
		} 
		catch (Exception e) 
		{
			logit("error", e.toString(), "meterusage.log", "fcp.ini");
			return false;
		}

	}
	/**
	 * Do a dry run
	 * @param productCode
	 * @return
	 */
	private static boolean dryRun(String productCode) 
	{
		// Same request as meterUsage but with the dry-run flag set, so the service checks access
		// without recording usage.
		try 
		{
			logit("debug", "Get credentials from instance", "meterusage.log", "fcp.ini");
			AWSCredentials credentials = new InstanceProfileCredentialsProvider().getCredentials();
			logit("debug", "Create new Metring Client()", "meterusage.log", "fcp.ini");
			AWSMarketplaceMeteringClient MetringClient = new AWSMarketplaceMeteringClient();
			logit("debug", "Set Region Endpoint: " + Regions.getCurrentRegion(), "meterusage.log", "fcp.ini");
			Region region = Regions.getCurrentRegion();
			MetringClient.setRegion(region);
			logit("debug", "create new usage request", "meterusage.log", "fcp.ini");
			MeterUsageRequest usageRequest = new MeterUsageRequest();
			logit("debug", "set request credentials: " + credentials.toString(), "meterusage.log", "fcp.ini");
			usageRequest.setRequestCredentials(credentials);
			logit("debug", "set Product Code: " + productCode, "meterusage.log", "fcp.ini");
			usageRequest.setProductCode(productCode);
			logit("debug", "Set Timestamp usage: " + new Date().toString(), "meterusage.log", "fcp.ini");
			usageRequest.setTimestamp(new Date());
			int quantiy = getUsedStorageCapacity(productCode);		
			logit("debug", "Set quantity: " + quantiy + "  Unit: TB", "meterusage.log", "fcp.ini");
			usageRequest.setUsageQuantity(quantiy);
			logit("debug", "Set dimension : Dimensions: " + dimension, "meterusage.log", "fcp.ini");
			usageRequest.setUsageDimension(dimension);
			logit("debug", "Set Dry Run true", "meterusage.log", "fcp.ini");
			usageRequest.setDryRun(true);
			logit("debug", "Call main function meterUsage", "meterusage.log", "fcp.ini");
			MeterUsageResult result = MetringClient.meterUsage(usageRequest);
			logit("debug", "Result : " + result.toString(), "meterusage.log", "fcp.ini");
			return true;
		} 
		catch (Exception e) 
		{
			logit("error", e.toString(), "meterusage.log", "fcp.ini");
			return false;
		}

	}
	/**
	 * Get number of zpools
	 * @return int 
	 */
	public static int getCountPools() 
	{
		// Counts the lines of "zpool list -H", one per pool. It returns 0 when the command exits
		// non-zero, its output does not parse or an exception occurs.
		int poolCount=0;
		String cmd="zpool list -H | wc -l";
		ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", cmd);
		Process p;
		try 
		{
			p = pb.start();
			if (p.waitFor() == 0) 
			{
				BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line = rd.readLine();
				poolCount=  Integer.parseInt(line);
			}
		} 
		catch (Exception e) 
		{
			logit("warn", e.toString(), "meterusage.log", "fcp.ini");
		}
		return poolCount;
	}

	public static int getUsedStorageCapacity(String productCode) 
	{
		int capacity = 0;
		if (getCountPools() > 0) 
		{
			// -p prints exact byte counts; awk takes the value column, paste joins the values with
			// "+", and bc adds them into one total across all pools.
			String cmd="zpool get allocated -pH | awk '{print $3}' | paste -sd+ | bc";
			ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", cmd);
			Process p;
			try 
			{
				p = pb.start();
				if (p.waitFor() == 0) 
				{
					BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line = rd.readLine();
					final long sizeInBytes =  Long.parseLong(line);
					NumberFormat nf = new DecimalFormat();
					nf.setRoundingMode(RoundingMode.CEILING);
					nf.setMaximumFractionDigits(0);
					logit("debug", "Usage in bytes: " + String.valueOf(sizeInBytes), "meterusage.log", "fcp.ini");
					
					// Divides by binary TB and rounds up. For example, 1649267441664 bytes is 1.5
					// TB, which formats as "2"; 0 bytes gives "0".
					if (nf.format(sizeInBytes / SPACE_TB) != null) 
					{
						capacity = Integer.parseInt(nf.format(sizeInBytes / SPACE_TB));
						//lowest billable amount is 1TB for 1TB product code
						if (PRODUCT_CODES.contains(productCode) && capacity < 1) {
							capacity = 1;
						}
						
						//lowest billable amount is 5TB for 5TB product code
						if (TB5_PRODUCT_CODES.contains(productCode) && capacity < 5) {
							capacity = 5;
						}
					}
				}
			} 
			catch (Exception e) 
			{
				logit("warn", e.toString(), "meterusage.log", "fcp.ini");
			}
		}
		//return usage in TB's ("ceiling" value)
		return capacity;
	}
	private static void runBackgroundTask()
	{
		// nohup detaches the new JVM, which runs in "start" mode; the process is not waited on.
		ProcessBuilder pb = new ProcessBuilder("/usr/bin/nohup", "/usr/bin/java", "-jar", "/var/www/softnas/scripts/softnas-console-app.jar", "start", "&");
		// Index 1 of the current thread's stack is this method's own frame; it is used only to
		// prefix the error message.
		String fullClassName = Thread.currentThread().getStackTrace()[1].getClassName();
		String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		int lineNumber = Thread.currentThread().getStackTrace()[1].getLineNumber();
		try 
		{
			pb.start();
		} 
		catch (Exception e) 
		{
			System.out.println(className + "." + methodName + "():" + lineNumber + " : " + e.toString());
		}
	}
	/**
	 * Binary units, so SPACE_TB is 1024^4 = 1099511627776 bytes.
	 */
	public final static double SPACE_KB = 1024;
	public final static double SPACE_MB = SPACE_KB * SPACE_KB;
	public final static double SPACE_GB = SPACE_MB * SPACE_KB;
	public final static double SPACE_TB = SPACE_GB * SPACE_KB;

	/**
	 * Application main program
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception 
	{
		// These codes are added before checkFCPProductCode runs, because the lookup depends on
		// them.
		PRODUCT_CODES.add("5hp0ljr9db9xa8wx9upinohf4");
		PRODUCT_CODES.add("bcyuyxahowi3klm35v5if7thz");
		PRODUCT_CODES.add("ejc27ko2hdk74pa0gp6wtsb2f");
		PRODUCT_CODES.add("aibbpff0zj1psyvvvwl8a1zj3");
		PRODUCT_CODES.add("dxq2jr4cim6c95r3d3gejukze");
		PRODUCT_CODES.add("da79v2cypw25ufe9ph9sudr1p");
		PRODUCT_CODES.add("88ix39mz6b2vkrmmgew7rkbfa");
		PRODUCT_CODES.add("eedkxu41v2zqvexb4zsoql8f6");
		PRODUCT_CODES.add("58fpg0gywhvya4qspp28918oi");
		PRODUCT_CODES.add("31bgf9aqzmzeq1w86gx8awiez");
		PRODUCT_CODES.add("5q899tbiplkxyw2uisif0i4am");
		PRODUCT_CODES.add("f3qxu2k7ljuzvin4emtgddvvt");
		PRODUCT_CODES.add("5sxrlmjxrvdv1u8vwgf01pd02");
		// The product code is looked up before arguments are checked, so metadata is read even in
		// the version-printing mode.
		final String productCode = checkFCPProductCode();
		if (args.length > 0) 
		{
			if (args[0].compareTo("aws-sdk-version") == 0) 
			{
				System.out.println(VersionInfoUtils.getVersion());
				System.exit(0);
			} 
			else if (args[0].compareTo("start") == 0 || args[0].compareTo("resume") == 0) 
			{
				if (productCode.length() == 0) 
				{
					logit("debug", "exit for instance without FCP product code", "meterusage.log", "fcp.ini");
					System.exit(0);
				}
				// Background mode: load the alignment time and the persisted counter before
				// scheduling, so the ladder continues from the stored failure count.
				startDate = getStartFcpFileDate();
				loadCounter();
				startScheduleTask(productCode);
				// main returns after this; the scheduler thread keeps the process alive, and the
				// hook relaunches it on an ordinary exit.
				Runtime.getRuntime().addShutdownHook(shutdownHook());
			}
		} 
		else 
		{
			// Foreground mode: check metering once, then hand over to a background copy of this
			// program.
			logit("debug", "===========================================", "meterusage.log", "fcp.ini");
			logit("debug", "Begin Main program", "meterusage.log", "fcp.ini");
			logit("debug", "===========================================", "meterusage.log", "fcp.ini");
			logit("debug", "Checking FCP Code", "meterusage.log", "fcp.ini");
			if (productCode.length() == 0) {
				logit("debug", "exit for instance without FCP product code", "meterusage.log", "fcp.ini");
				System.exit(0);
			}
			// Ensures the ini file exists with loglevel set before the counter is loaded from it.
			createFcpIniFile("debug");
			logit("debug", "Checking FCP counter at startup", "meterusage.log", "fcp.ini");
			loadCounter();
			if (counter >= 36) //equals 36 hours without successful metering
			{
				logit("debug", "FCP counter fail count 36", "meterusage.log", "fcp.ini");
				logit("debug", "Begin dryrun loop in foreground", "meterusage.log", "fcp.ini");
				//do dryrun check in foreground because we want this method to block / wait until a successful dry run.
				while (!dryRun(productCode)) 
				{
					// Each failed attempt stops NAS services and the web server, then raises the
					// counter and waits before retrying.
					Runtime.getRuntime().exec(stopNasServices);
					Runtime.getRuntime().exec("service httpd stop");
					logit("debug", "dryrun failed in foreground", "meterusage.log", "fcp.ini");
					logit("debug", "Increment counter", "meterusage.log", "fcp.ini");
					incrementCounter();
					logit("debug", "Wait 30 minutes . . .", "meterusage.log", "fcp.ini");
					try 
					{
						// 1800000 ms is 30 minutes between dry-run attempts.
						Thread.sleep(1800000);
					} 
					catch (InterruptedException ex) 
					{
						Thread.currentThread().interrupt();
						logit("debug", "Thread interrupted. " + ex.toString(), "meterusage.log", "fcp.ini");
					}
				}
				// Reached only after a dry run succeeds; the services stopped in the loop are
				// started again.
				Runtime.getRuntime().exec(startNasServices);
				Runtime.getRuntime().exec("service httpd start");
			} 
			else 
			{
				logit("debug", "dryrun check . . .", "meterusage.log", "fcp.ini");
				// Below 36 a single dry run decides the counter: success resets it to 0, failure
				// adds one, and startup continues either way.
				if (dryRun(productCode)) 
				{
					logit("debug", "dryrun succeeded. Init counter", "meterusage.log", "fcp.ini");
					setCounter(0);
				} 
				else 
				{
					logit("debug", "dryrun failed. Increment counter", "meterusage.log", "fcp.ini");
					incrementCounter();
				}
			}
			logit("debug", "Create start fcp file", "meterusage.log", "fcp.ini");
			// The marker's new creation time sets the minute at which the background process's
			// hourly runs fire.
			createStartFcpFile();
			logit("debug", "Start scheduled task.", "meterusage.log", "fcp.ini");
			runBackgroundTask();
			logit("debug", "===========================================", "meterusage.log", "fcp.ini");
			logit("debug", "Exiting Main program", "meterusage.log", "fcp.ini");
			logit("debug", "===========================================", "meterusage.log", "fcp.ini");
			// The foreground process ends here; metering continues in the background copy started
			// above.
			System.exit(0);
		
		}
	}

}
