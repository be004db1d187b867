// The one short example: serves a Calculator on the port given as the argument, calls it through
// SZRPCProxy, prints what the server publishes and closes.
//   mvn -q compile && java -cp target/classes example/Example.java 8080
import alt.dev.szfoundation.SZConnection;
import alt.dev.szfoundation.SZInvocation;
import alt.dev.szrpc.SZRPC;
import alt.dev.szrpc.SZRPCProxy;

import java.net.URI;

public class Example {

	public interface Adder {

		public int add(int aFirst, int aSecond);

	}

	public static class Calculator {

		// Boxed types, since system.listMethods lists only methods whose types XML-RPC names.
		public Integer add(Integer aFirst, Integer aSecond) {
			return aFirst + aSecond;
		}

	}

	public static void main(String[] anArguments) throws Exception {
		int port = Integer.parseInt(anArguments[0]);
		SZRPC server = new SZRPC(port, null);
		server.register(new Calculator(), null);
		SZConnection.Proxy calculator = SZRPCProxy.proxy(new URI("http://localhost:" + port + "/#calculator"), Adder.class);
		System.out.println("calculator.add(2, 3) = " + calculator.invoke(new SZInvocation("add", new Object[] {2, 3})));
		System.out.println("typed add(40, 2) = " + ((Adder)calculator.protocol()).add(40, 2));
		SZConnection.Proxy system = SZRPCProxy.proxy(new URI("http://localhost:" + port + "/#system"), null);
		System.out.println("system.listMethods = " + system.invoke(new SZInvocation("listMethods", null)));
		server.close();
	}

}
