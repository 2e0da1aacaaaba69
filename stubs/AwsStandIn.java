// Stand-in for AWS, which can't be had here: the EC2 instance metadata service, AWS Marketplace Metering (a billing
// service) and EC2 (StopInstances). It listens on one loopback port. Plain HTTP requests get the metadata; a CONNECT
// (the SDK with -Dhttps.proxyHost/-Dhttps.proxyPort pointing here) is answered by the stand-in itself over TLS with a
// self-signed key made at its start. Metering answers unpaid (CustomerNotEntitledForProductException) unless a test
// calls acceptMetering(true); StopInstances only records the instance ids. Each recorded request is printed as a line.
// Start: java stubs/AwsStandIn.java PORT PRODUCT_CODES INSTANCE_ID REGION
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AwsStandIn {

	private static final String ROLE = "standin-role";
	private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\":\"?([^\",}]*)");
	public final List<String> recorded = new CopyOnWriteArrayList<String>();
	private final String productCodes;
	private final String instanceId;
	private final String region;
	private final SSLSocketFactory tls;
	private final ServerSocket server;
	private volatile boolean paid = false;

	public AwsStandIn(int port, String productCodes, String instanceId, String region) throws Exception
	{
		this.productCodes = String.join("\n", productCodes.trim().split("[ ,]+"));
		this.instanceId = instanceId;
		this.region = region;
		this.tls = tlsContext().getSocketFactory();
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::acceptAll).start();
	}

	public int port()
	{
		return server.getLocalPort();
	}

	/** Only a test's own call makes metering accept. */
	public void acceptMetering(boolean accept)
	{
		paid = accept;
	}

	public void close() throws IOException
	{
		server.close();
	}

	private static SSLContext tlsContext() throws Exception
	{
		char[] pass = "standin".toCharArray();
		File store = File.createTempFile("aws-standin", ".p12");
		store.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "aws", "-dname", "CN=amazonaws.com", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", new String(pass)).start();
		if (p.waitFor() != 0)
		{
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store))
		{
			keys.load(in, pass);
		}
		store.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void acceptAll()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	private void serve(Socket socket)
	{
		try (Socket s = socket)
		{
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String[] request = readLine(in).split(" ");
			if (request.length < 2)
			{
				return; // a probe that only connects
			}
			Map<String, String> headers = new HashMap<String, String>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
			{
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			if (request[0].equals("CONNECT"))
			{
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
				// The certificate is self-signed at start with CN=amazonaws.com, unlike real AWS
				// endpoints, so clients connect only with certificate checks turned off.
				SSLSocket tunnel = (SSLSocket) tls.createSocket(s, "localhost", s.getPort(), true);
				tunnel.setUseClientMode(false);
				serve(tunnel);
				return;
			}
			String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))),
					StandardCharsets.UTF_8);
			if (request[1].startsWith("/latest/"))
			{
				String data = metadata(request[0], request[1]);
				respond(out, data == null ? 404 : 200, "text/plain", data == null ? "" : data);
			}
			else if (headers.getOrDefault("x-amz-target", "").endsWith(".MeterUsage"))
			{
				meterUsage(out, body);
			}
			else if (body.contains("Action=StopInstances"))
			{
				stopInstances(out, body);
			}
			else
			{
				respond(out, 400, "text/plain", "unknown request");
			}
		}
		catch (Exception e)
		{
			System.out.println("AwsStandIn: " + e);
		}
	}

	private String metadata(String method, String path)
	{
		if (method.equals("PUT"))
		{
			// Real instance metadata answers a PUT to /latest/api/token with a session token; here
			// every PUT gets 404.
			return null; // no token: the SDK goes on without one
		}
		switch (path)
		{
		case "/latest/meta-data/product-codes":
			return productCodes;
		case "/latest/meta-data/instance-id":
			return instanceId;
		case "/latest/dynamic/instance-identity/document":
			return "{\"region\":\"" + region + "\",\"instanceId\":\"" + instanceId + "\"}";
		case "/latest/meta-data/iam/security-credentials/":
			return ROLE;
		case "/latest/meta-data/iam/security-credentials/" + ROLE:
			return "{\"Code\":\"Success\",\"AccessKeyId\":\"ASIASTANDIN\",\"SecretAccessKey\":\"standin\","
					+ "\"Token\":\"standin\",\"Expiration\":\"" + Instant.now().plus(1, ChronoUnit.DAYS)
							.truncatedTo(ChronoUnit.SECONDS) + "\"}";
		default:
			return null;
		}
	}

	private void meterUsage(OutputStream out, String body) throws IOException
	{
		Map<String, String> fields = new HashMap<String, String>();
		Matcher m = JSON_FIELD.matcher(body);
		while (m.find())
		{
			fields.put(m.group(1), m.group(2));
		}
		record("MeterUsage ProductCode=" + fields.get("ProductCode") + " UsageQuantity=" + fields.get("UsageQuantity")
				+ " UsageDimension=" + fields.get("UsageDimension") + " DryRun=" + fields.getOrDefault("DryRun", "false"));
		// Unlike the real Marketplace Metering service, entitlement here depends only on the
		// acceptMetering flag, not on any subscription.
		if (paid)
		{
			respond(out, 200, "application/x-amz-json-1.1", "{\"MeteringRecordId\":\"" + System.nanoTime() + "\"}");
		}
		else
		{
			respond(out, 400, "application/x-amz-json-1.1", "{\"__type\":\"CustomerNotEntitledForProductException\","
					+ "\"message\":\"The customer is not entitled to the product (stand-in: unpaid)\"}");
		}
	}

	private void stopInstances(OutputStream out, String body) throws IOException
	{
		StringBuilder items = new StringBuilder();
		StringBuilder ids = new StringBuilder();
		// The real StopInstances stops the instances; this one only records the ids and always
		// reports each one as going from running to stopping.
		for (String param : body.split("&"))
		{
			String[] pair = param.split("=", 2);
			if (pair[0].startsWith("InstanceId."))
			{
				String id = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
				ids.append(' ').append(id);
				items.append("<item><instanceId>").append(id).append("</instanceId><currentState><code>64</code>"
						+ "<name>stopping</name></currentState><previousState><code>16</code><name>running</name>"
						+ "</previousState></item>");
			}
		}
		record("StopInstances" + ids);
		respond(out, 200, "text/xml", "<StopInstancesResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\">"
				+ "<requestId>" + System.nanoTime() + "</requestId><instancesSet>" + items
				+ "</instancesSet></StopInstancesResponse>");
	}

	private void record(String line)
	{
		recorded.add(line);
		System.out.println(Instant.now() + " " + line);
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
		{
			if (b != '\r')
			{
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	private static void respond(OutputStream out, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}

	public static void main(String[] args) throws Exception
	{
		AwsStandIn standIn = new AwsStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("AwsStandIn on 127.0.0.1:" + standIn.port() + ", product codes " + args[1]
				+ ", instance " + args[2] + ", region " + args[3]);
	}
}
