import java.util.Arrays;

/**
 * The tests' application, which WOBootstrap starts through the classpath it generates. It prints its
 * arguments, the <code>com.brimemex.classpath</code> property and whether the context class loader is the
 * loader that loaded it, then throws when the system property <code>fail</code> is true. Its name has one
 * character for the ApplicationClass comment test.
 */
public class A
{
	public static void main(String[] argv)
	{
		// Shows whether WOBootstrap made the loader that loaded A the context class loader.
		System.out.println("A " + Arrays.asList(argv) + " classpath " + System.getProperty("com.brimemex.classpath") + " context " + (Thread.currentThread().getContextClassLoader() == A.class.getClassLoader()));
		// Only the text true, in any case, counts, so other values of fail run normally.
		if (Boolean.getBoolean("fail"))
		{
			throw new IllegalStateException("A failed");
		}
	}
}
