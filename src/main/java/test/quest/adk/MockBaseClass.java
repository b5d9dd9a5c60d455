/*
 * Gives the unit tests one jMock mockery that can mock concrete classes, short forms of its mock
 * and checking calls, and helpers that build maps and lists. Setting expectations, the final
 * check, and (after makeTestThreadSafe) every call on a mock all lock the same object: the mockery
 * held in context. This keeps those steps from interleaving across threads.
 */
package test.quest.adk;

import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.List;
import java.util.Map;

import org.jmock.Mockery;
import org.jmock.api.Imposteriser;
import org.jmock.api.Invocation;
import org.jmock.api.Invokable;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.jmock.internal.ExpectationBuilder;
import org.jmock.lib.legacy.ClassImposteriser;
import org.junit.Assert;
import org.junit.runner.RunWith;

/**
 * Base class of the JUnit 4 / jMock 2 unit tests. It holds the mockery, which mocks classes as
 * well as interfaces, and gives the tests the Assert methods unqualified. The JMock runner checks
 * after each test that every expectation of the mockery was met.
 */
@RunWith(JMock.class)
public abstract class MockBaseClass extends Assert
{
  /**
   * The mockery of the test. Expectations are added and checked while holding its lock, the lock
   * that the mocks of a thread-safe test also take on each call.
   */
  protected final Mockery context = new JUnit4Mockery()
  {
    {
      // Runs when the mockery is built, so every mock gets the class imposteriser. Without it
      // jMock's default imposteriser only mocks interfaces, and mocking a concrete class fails.
      setImposteriser(ClassImposteriser.INSTANCE);
    }


    // A synchronized method here locks this anonymous mockery, which is the very object in context
    // that the locked mocks below synchronize on.
    @Override
    public synchronized void checking(ExpectationBuilder expectations)
    {
      super.checking(expectations);
    }


    @Override
    public synchronized void assertIsSatisfied()
    {
      super.assertIsSatisfied();
    }
  };


  /**
   * Makes the mocks created after this call safe to use from several threads: each call on them
   * runs under the mockery's lock. Tests call it before they create their mocks.
   */
  protected void makeTestThreadSafe()
  {
    // Only the imposteriser is swapped, so mocks made before this call keep the unlocked
    // ClassImposteriser and run without the lock.
    context.setImposteriser(new Imposteriser()
    {
      public boolean canImposterise(Class<?> type)
      {
        return ClassImposteriser.INSTANCE.canImposterise(type);
      }


      public <T> T imposterise(final Invokable mockObject, Class<T> mockedType, Class<?>... ancillaryTypes)
      {
        return ClassImposteriser.INSTANCE.imposterise(new Invokable()
        {
          public Object invoke(Invocation invocation) throws Throwable
          {
            // Holding this lock, a mock call waits while a checking block or assertIsSatisfied is
            // in progress, and the reverse.
            synchronized (context)
            {
              return mockObject.invoke(invocation);
            }
          }
        }, mockedType, ancillaryTypes);
      }
    });
  }


  public <T> T mock(Class<T> typeToMock)
  {
    return context.mock(typeToMock);
  }


  /**
   * Use this named form to mock one type twice, since jMock rejects a second mock with the same
   * default name.
   */
  public <T> T mock(Class<T> typeToMock, String name)
  {
    return context.mock(typeToMock, name);
  }


  public void checking(ExpectationBuilder expectations)
  {
    context.checking(expectations);
  }


  /**
   * @param keysAndValues key, value, key, value ...
   */
  public static Map<String, String> createMap(String... keysAndValues)
  {
    return CollectionUtils.createMap(keysAndValues);
  }


  @SafeVarargs
  public static <T> List<T> createList(T... values)
  {
    return CollectionUtils.createList(values);
  }
}
