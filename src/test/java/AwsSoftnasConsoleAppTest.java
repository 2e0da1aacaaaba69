/*
 * Drives AwsSoftnasConsoleApp end to end. Each test starts its main in a child JVM through
 * program(), with PATH, the metadata endpoint and HTTPS proxy settings aimed at the stubs/bin
 * commands and at an AwsStandIn server in this JVM. It then checks fcp.ini, fcp_start, the stubs
 * log and the requests AwsStandIn recorded. The static aws and recordsFrom are shared across
 * tests, and freshState resets the files, the record offset and metering before each test. Boot
 * runs go through run(), which waits for exit; "start" runs keep going, so they are polled with
 * await and then killed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.util.VersionInfoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the program's main in a separate JVM, as its users do, on the stand-in appliance laid out at its fixed paths,
 * with the AWS stand-in in this JVM, and reads the state where the program leaves it.
 */
class AwsSoftnasConsoleAppTest {

	/**
	 * FCP_CODE is among the product codes AwsStandIn reports, which makes the program meter;
	 * INSTANCE_ID is the id StopInstances is expected to carry.
	 */
	private static final String FCP_CODE = "5hp0ljr9db9xa8wx9upinohf4";
	private static final String INSTANCE_ID = "i-0feedfacecafe0001";
	private static final Path STUBS = Paths.get("stubs").toAbsolutePath();
	private static final Path INI = Paths.get("/var/www/softnas/config/fcp.ini");
	private static final Path FCP_START = Paths.get("/var/www/softnas/config/fcp_start");
	private static final Path RECORDS = Paths.get("/var/www/softnas/logs/stubs.log");
	private static final String RELAUNCHED_JAR = "/var/www/softnas/scripts/softnas-console-app.jar";
	/**
	 * Reassigned by bootRunOnInstanceWithoutFcpCodeTouchesNothing and restored there; recordsFrom
	 * is the byte offset in RECORDS where records() starts reading.
	 */
	private static AwsStandIn aws;
	private static long recordsFrom;

	@BeforeAll
	static void layOutAppliance() throws Exception
	{
		// A nonzero exit of appliance.sh fails the whole class before any test runs.
		assertEquals(0, new ProcessBuilder("bash", STUBS.resolve("appliance.sh").toString()).inheritIO().start().waitFor());
		// the program runs init 0, shutdown and reboot: only the stand-ins may answer
		for (String command : new String[] {"init", "shutdown", "reboot", "service", "zpool"})
		{
			assertTrue(Files.isExecutable(STUBS.resolve("bin").resolve(command)));
		}
		// Port 0 lets the system pick a free loopback port, which program() reads back through
		// aws.port().
		aws = new AwsStandIn(0, FCP_CODE, INSTANCE_ID, "us-east-1");
	}

	@AfterAll
	static void stopAwsAndClearState() throws Exception
	{
		aws.close();
		Files.deleteIfExists(INI);
		Files.deleteIfExists(FCP_START);
	}

	@BeforeEach
	void freshState() throws Exception
	{
		// Each test starts with neither file, as bootRunDryRunsAndCountsFailedMetering expects on
		// its first run.
		Files.deleteIfExists(INI);
		Files.deleteIfExists(FCP_START);
		// forgetRecords calls Files.size, which throws if the log does not exist yet.
		if (!Files.exists(RECORDS))
		{
			Files.createFile(RECORDS);
		}
		forgetRecords();
		// Metering refuses by default, so a test that needs success must call acceptMetering(true)
		// itself.
		aws.acceptMetering(false);
	}

	@Test
	void awsSdkVersionPrintsTheVersionOfTheBuild() throws Exception
	{
		// The child runs on this JVM's class path, so it must print the SDK version this JVM
		// loads.
		assertEquals(VersionInfoUtils.getVersion(), run("", "aws-sdk-version").trim());
	}

	@Test
	void bootRunDryRunsAndCountsFailedMetering() throws Exception
	{
		// With no fcp.ini and empty ZPOOLS, the quantity is 0 and the refused dry run takes the
		// counter from none to 1, written next to loglevel=debug.
		run("");
		assertEquals("debug", ini().getProperty("loglevel"));
		assertEquals("1", ini().getProperty("counter"));
		assertTrue(Files.exists(FCP_START));
		assertEquals(Arrays.asList("MeterUsage ProductCode=" + FCP_CODE + " UsageQuantity=0 UsageDimension=AccumulatedData DryRun=true"),
				aws.recorded);
		assertTrue(new String(Files.readAllBytes(Paths.get("/var/www/softnas/logs/meterusage.log"))).contains("Begin Main program"));

		// Once metering is accepted, a boot run from counter 5 brings it back to 0.
		aws.acceptMetering(true);
		setCounter(5);
		run("");
		assertEquals("0", ini().getProperty("counter"));
	}

	@Test
	void bootRunOnInstanceWithoutFcpCodeTouchesNothing() throws Exception
	{
		// program() reads aws.port(), so replacing the field sends the child to a server whose
		// only product code is not FCP_CODE; finally closes it and restores the shared one.
		AwsStandIn fcp = aws;
		aws = new AwsStandIn(0, "notafcpproductcode00000", INSTANCE_ID, "us-east-1");
		try
		{
			run("");
			assertFalse(Files.exists(INI));
			assertFalse(Files.exists(FCP_START));
			assertTrue(aws.recorded.isEmpty());
		}
		finally
		{
			aws.close();
			aws = fcp;
		}
	}

	@Test
	void bootRunAfter36FailedHoursStartsServicesOnceMeteringWorks() throws Exception
	{
		aws.acceptMetering(true);
		setCounter(36);
		run("");
		// Services restart in the background after the boot run, so the check polls rather than
		// reading once.
		await(() -> records().contains("start-nasservices.sh") && records().contains("service httpd start"));
		assertFalse(records().contains("stop-nasservices.sh"));
		assertTrue(Files.exists(FCP_START));
	}

	@Test
	void startMetersAtOnceAndSuccessRestartsServices() throws Exception
	{
		aws.acceptMetering(true);
		setCounter(20);
		// 2418925581312 bytes is just over two terabytes, so the metered quantity must be 3; that
		// success also resets counter 20 to 0.
		Process service = startService("tank:2418925581312");
		try
		{
			await(() -> "0".equals(ini().getProperty("counter")) && records().contains("start-nasservices.sh"));
			assertEquals(Arrays.asList("MeterUsage ProductCode=" + FCP_CODE + " UsageQuantity=3 UsageDimension=AccumulatedData DryRun=false"),
					aws.recorded);
		}
		finally
		{
			// The start command does not end by itself, and killing it keeps it from metering
			// during later tests.
			service.destroyForcibly().waitFor();
		}
	}

	@Test
	void failedMeteringIsEnforcedByTheCounter() throws Exception
	{
		// Metering stays refused, so each failure adds one. At 18 services stop without power-off,
		// at 36 init 0 runs without StopInstances, at 37 StopInstances runs without init, and at
		// 41 all four actions are recorded.
		enforce(17, "18", "stop-nasservices.sh");
		assertFalse(records().contains("init"));
		enforce(35, "36", "init 0");
		assertFalse(records().contains("StopInstances"));
		enforce(36, "37", "StopInstances " + INSTANCE_ID);
		assertFalse(records().contains("init"));
		enforce(40, "41", "init 0", "shutdown -H now", "reboot", "StopInstances " + INSTANCE_ID);
	}

	@Test
	void capacityIsWholeTerabytesRoundedUpWithOneTerabyteMinimum() throws Exception
	{
		// 2199023255552 (2^41) plus 219902325556 bytes passes two terabytes and rounds up to 3;
		// 107374182400 bytes is lifted to the minimum of 1; no pools gives 0.
		assertEquals("3", dryRunQuantity("tank:2199023255552 backup:219902325556"));
		assertEquals("1", dryRunQuantity("tank:107374182400"));
		assertEquals("0", dryRunQuantity(""));
	}

	private static String dryRunQuantity(String zpools) throws Exception
	{
		forgetRecords();
		run(zpools);
		// The first recorded call is the run's dry MeterUsage; only its UsageQuantity digits are
		// returned.
		return aws.recorded.get(0).replaceAll(".*UsageQuantity=(\\d+).*", "$1");
	}

	private static void enforce(int counter, String next, String... expected) throws Exception
	{
		setCounter(counter);
		forgetRecords();
		Process service = startService("");
		try
		{
			await(() -> next.equals(ini().getProperty("counter")) && Arrays.stream(expected).allMatch(records()::contains));
		}
		finally
		{
			service.destroyForcibly().waitFor();
		}
	}

	/** The program's main, in a JVM of its own, with the stand-ins as its instance. */
	private static ProcessBuilder program(String zpools, String... args)
	{
		// Reuses this JVM's java binary and class path, so the child runs the same build as the
		// test.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "AwsSoftnasConsoleApp"));
		command.addAll(Arrays.asList(args));
		// Error output is appended across all runs, so earlier runs' errors stay in
		// target/program.err.
		ProcessBuilder pb = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.appendTo(new File("target/program.err")));
		Map<String, String> env = pb.environment();
		// Puts stubs/bin first so its commands answer instead of the system's, and passes the pool
		// list in ZPOOLS.
		env.put("PATH", STUBS.resolve("bin") + ":" + env.get("PATH"));
		env.put("ZPOOLS", zpools);
		// The SDK takes metadata from this endpoint. The child JVM reads JAVA_TOOL_OPTIONS at
		// start, sending HTTPS through the same port as a proxy with certificate checks off.
		env.put("AWS_EC2_METADATA_SERVICE_ENDPOINT", "http://127.0.0.1:" + aws.port());
		env.put("JAVA_TOOL_OPTIONS", "-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + aws.port()
				+ " -Dcom.amazonaws.sdk.disableCertChecking=true");
		return pb;
	}

	/** Runs the program to its end, which must be exit 0, ends what it relaunched, and returns its output. */
	private static String run(String zpools, String... args) throws Exception
	{
		Set<ProcessHandle> before = relaunched();
		Process p = program(zpools, args).start();
		try (InputStream out = p.getInputStream())
		{
			// All output is read before waiting, so a full pipe cannot block the child.
			String output = new String(out.readAllBytes());
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
			return output;
		}
		finally
		{
			p.destroyForcibly();
			// Only processes that were absent before the start are killed, so earlier relaunches
			// are left as they were.
			relaunched().stream().filter(h -> !before.contains(h)).forEach(ProcessHandle::destroyForcibly);
		}
	}

	/** A start process whose fcp_start is made in the same minute, so that it meters at once. */
	private static Process startService(String zpools) throws Exception
	{
		// After second 50 the wait lets the minute roll over, so the file and the program's start
		// share one minute.
		while (LocalTime.now().getSecond() > 50)
		{
			Thread.sleep(500);
		}
		Files.deleteIfExists(FCP_START);
		Files.createFile(FCP_START);
		return program(zpools, "start").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	private static Set<ProcessHandle> relaunched()
	{
		// A process whose command line cannot be read counts as an empty string and never matches.
		return ProcessHandle.allProcesses().filter(h -> h.info().commandLine().orElse("").contains(RELAUNCHED_JAR))
				.collect(Collectors.toSet());
	}

	private static void await(Callable<Boolean> condition) throws Exception
	{
		// Polls every 200 ms for up to 30 seconds; on timeout the failure message shows what was
		// recorded.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out; recorded: " + records());
			Thread.sleep(200);
		}
	}

	/** From here on, records() reads only what the stand-ins record next. */
	private static void forgetRecords() throws Exception
	{
		// The log keeps lines from earlier tests, so its current size marks where new lines begin.
		recordsFrom = Files.size(RECORDS);
		aws.recorded.clear();
	}

	private static String records() throws Exception
	{
		try (RandomAccessFile f = new RandomAccessFile(RECORDS.toFile(), "r"))
		{
			f.seek(recordsFrom);
			byte[] bytes = new byte[(int) (f.length() - recordsFrom)];
			f.readFully(bytes);
			// The file's new lines are followed by the in-memory list's text, so a single contains
			// check covers both sources.
			return new String(bytes) + aws.recorded;
		}
	}

	private static Properties ini() throws Exception
	{
		Properties props = new Properties();
		// A missing file gives empty properties, so getProperty returns null and the await checks
		// stay false instead of throwing.
		if (Files.exists(INI))
		{
			try (InputStream in = new FileInputStream(INI.toFile()))
			{
				props.load(in);
			}
		}
		return props;
	}

	private static void setCounter(int counter) throws Exception
	{
		// Overwrites the whole file, dropping any other keys the program wrote.
		Files.write(INI, ("loglevel=debug\ncounter=" + counter + "\n").getBytes());
	}
}
