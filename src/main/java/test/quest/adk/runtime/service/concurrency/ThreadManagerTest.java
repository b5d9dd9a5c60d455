/*
 * Exercises ThreadServiceImpl against a single ConfigurationStoreImpl shared by every test in the
 * class. Each test gets a freshly started manager. The manager is an anonymous subclass that
 * counts applyConfiguration calls in a static field. The static ChangeListener is pointed at it,
 * so edits to the stored definition are forwarded to the manager's runtime definition. The tests
 * check that a stored properties change is applied once, that jobs submitted to the pool or to new
 * threads all run at the same time, and that they stop when ended or cancelled.
 */
package test.quest.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.ConfigurationStoreImpl;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistenceListener;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ThreadServiceImpl;
import com.raldaro.adk.util.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.DefinitionUtils;

public class ThreadManagerTest extends MockBaseClass {
	
	/**
	 * Forwards stored-definition changes to the current manager. When a changed definition has the
	 * same path as the manager's runtime definition, the component transaction is handed to
	 * updateTypes, which testApplyConfiguration expects to end in exactly one applyConfiguration
	 * call. Additions and removals are ignored.
	 */
	private static class ChangeListener implements PersistenceListener {

		/**
		 * Volatile so a change notification arriving on any thread sees the manager set in setUp,
		 * or null after tearDown.
		 */
		private volatile ThreadServiceImpl threadManager;

		public void setThreadManager(ThreadServiceImpl threadManager) {
			this.threadManager = threadManager;
		}

		@Override
		public void persistentDefinitionAdded(PersistentDefinition persistentDefinition)
				throws ADKException {
			//No need to handle, test is only concerned with updates
		}

		@Override
		public void persistentDefinitionChanged(
				PersistentDefinition definition,
				ComponentTransaction componentTransaction)
				throws ADKException {
			// The null check lets notifications made while no manager is attached pass through
			// without effect. The path check keeps changes to other definitions away from the
			// manager.
			if (threadManager != null && definition.getDefinitionPath().equals(threadManager.getRuntimeDefinition().getDefinitionPath())) {
				threadManager.getRuntimeDefinition().updateTypes(componentTransaction);
			}
		}

		@Override
		public void persistentDefinitionRemoved(PersistentDefinition persistentDefinition)
				throws ADKException {
			//No need to handle, test is only concerned with updates
		}
	}
    
    private static ConfigurationStore configurationStore;
    /**
     * Static because it is written from an anonymous subclass created anew for each test. doStart
     * zeroes it, so a value left by an earlier test does not carry over.
     */
    private static int applyConfigurationCount = 0;
    private static ChangeListener changeListener;
    
    /**
     * Builds the shared store once. The listener is installed before the Threadservice definition
     * is added, and that definition is what testApplyConfiguration later finds by the manager's
     * runtime definition path.
     */
    @BeforeClass
    public static void staticInitializer() throws ADKException {
        configurationStore = new ConfigurationStoreImpl();
		changeListener = new ChangeListener();
		configurationStore.getRootDefinition().setPersistenceListener(
				changeListener);
        configurationStore.getRootDefinition().addDefinition(
                DefinitionUtils.makePersistentDefinition(
                        new DefinitionPath("/AGENT/SERVICE=Threadservice"), null));
    }
    
    private ThreadServiceImpl threadManager;
    
    /**
     * Method executed for each test.
     * 
     * @throws Exception If an error happens the test fails
     */
    @Before
    public void setUp() throws Exception {
        // The overrides count every applyConfiguration call and zero the counter when start runs
        // doStart. As a result the count is 0 right after start, and any later increment comes
        // from a configuration change.
        threadManager = new ThreadServiceImpl(configurationStore) {
        	@Override
        	public void applyConfiguration(
        			Map<ComponentType, Component> components) {
        		++applyConfigurationCount;
        		super.applyConfiguration(components);
        	}
        	@Override
            protected void doStart() {
        		applyConfigurationCount = 0;
        		super.doStart();
        	}
        };
		// Attached before start so any change stored from here on is forwarded to this test's
		// manager.
		changeListener.setThreadManager(threadManager);
        threadManager.start();
        // Checks the minimum thread count and keep-alive time that the freshly started manager
        // reports.
        assertEquals("Minimum threads property not as expected",5,threadManager.getMinimumThreads());
        assertEquals("Keep Alive Time not as expected",60000L,threadManager.getKeepAliveTime());
    }
 
    
    @After public void tearDown() {
        if (this.threadManager!=null) {
            // Stopping comes before detaching the listener. Once detached, later edits to the
            // shared store are ignored instead of reaching a stopped manager.
            this.threadManager.stop();
    		changeListener.setThreadManager(null);
            this.threadManager = null;
        }
    }
    
    @Test
    public void testApplyConfiguration() throws ADKException {
    	assertNotNull("Thread manager can't be null",this.threadManager);
    	assertTrue("Thread manager not started",this.threadManager.isStarted());
    	assertEquals("Invalid value for applyConfigurationCount",0,applyConfigurationCount);
    	
    	// The runtime properties are copied into a new HashMap and rebuilt into a separate
    	// component with the same values, so storing it changes no value. The test still expects
    	// the count to go from 0 to exactly 1, driven by ChangeListener forwarding the transaction
    	// to updateTypes.
    	PropertiesComponent pc = (PropertiesComponent)this.threadManager.getRuntimeDefinition().getComponent(ComponentType.PROPERTIES);
    	assertNotNull("Properties component can't be null",pc);
    	Map<String,String> props = new HashMap<String,String>(pc.asMap());
    	pc = DefinitionUtils.makePropertiesComponent(props);
    	//Store the new component
    	PersistentDefinition def = this.configurationStore.getRootDefinition().findDefinitionInHierarchy(this.threadManager.getRuntimeDefinition().getDefinitionPath());
    	assertNotNull("Static definition can't be null",def);
    	def.setComponent(pc);
    	assertEquals("Thread manager runtime object wasn't updated",1,applyConfigurationCount);
    }
    
    @Test
    public void testRunInThreadPool() throws Exception {
       // Ten jobs never finish on their own, so all ten running after 100 ms means the pool runs
       // them at once. That is more than the five minimum threads checked in setUp.
       int numberOfJobs = 10;
       RunUntilStoppedJob[] jobs = new RunUntilStoppedJob[numberOfJobs];
       int id;
       //Submit Jobs
       for (id = 0; id < numberOfJobs; id++) {
           jobs[id] = new RunUntilStoppedJob(id);
           this.threadManager.runInThreadPool(jobs[id]);
       }
       
       //Give the threads some time to start
	   sleep(100L);
       
       //Verify running
       for (id = 0; id < numberOfJobs; id++) {
          assertTrue("Job " + id + " not running as expected",jobs[id].isRunning());
       }
       //End jobs
       for (id = 0; id < numberOfJobs; id++) {
            // endJob clears a volatile flag that each job polls every 10 ms. The 100 ms wait that
            // follows leaves room for about ten polls before the jobs are checked as stopped.
            jobs[id].endJob();
        }
       //Allow the threads to die
 	   sleep(100L);
       for (id = 0; id < numberOfJobs; id++) {
           assertFalse("Job " + id + " still running unexpectedly",jobs[id].isRunning());
       }
    }
    
    /**
     * Verify that run in new thread works (and detects cancellation)
     * @throws Exception
     */
    @Test
    public void testRunInNewThread() throws Exception {
        RunUntilCancelledJob[] jobs = new RunUntilCancelledJob[9];
        int id;
        // Each of the eight jobs is handed to runInNewThread rather than to the pool.
        for (id = 0; id < 8; id++) {
            jobs[id] = new RunUntilCancelledJob();
            this.threadManager.runInNewThread(jobs[id]);
        }
        //Give some time for threads to be created
        int jobsRunning;
        // Polls up to ten times, 100 ms apart, giving the jobs roughly one second to start. The
        // loop exits early once all eight report running.
        for (int count = 0; count < 10; count++) {
            jobsRunning = 0;
            for (id = 0; id < 8; id++) {
                if (jobs[id].isRunning()) {
                    jobsRunning++;
                }
            }
            if (jobsRunning == 8) {
                break; //we can exit the count loop now...
            }
            else {
          	   sleep(100L);
            }
        }
        //Verify jobs are running
        for (id = 0; id < 8; id++) {
            assertTrue("RunUntilCancelledJob # " + id + " is not running as expected",jobs[id].isRunning());
        }
        //Cancel jobs 5 and 6
        jobs[5].cancel();
        // Jobs 5 and 6 are checked with no wait after cancel, so isRunning must already be false
        // and isCancelled true when cancel returns. The other six jobs are left running.
        jobs[6].cancel();
        //Verify jobs were cancelled
        for (id = 5; id < 7; id++) {
            assertFalse("RunUntilCancelledJob # " + id + " is running unexpectedly",jobs[id].isRunning());
            assertTrue("RunUntilCancelledJob # " + id + " is not cancelled as expected",jobs[id].isCancelled());
        }
    }
    
    @Test
    public void testTaskInterrupt() throws Exception {
        int numberOfJobs = 10;
        // Only two jobs are used. Each is submitted 100 ms after the previous one and then given a
        // further 500 ms to start.
        numberOfJobs = 2;
        RunUntilCancelledJob[] jobs = new RunUntilCancelledJob[2];
        int id;
        //Submit jobs
        for (id = 0; id < numberOfJobs; id++) {
            jobs[id] = new RunUntilCancelledJob();
            this.threadManager.runInThreadPool(jobs[id]);
            sleep(100L);
        }
        
        //Give the threads some time to start
		sleep(500L);

        //Verify running
        for (id = 0; id < numberOfJobs; id++) {
            assertTrue(jobs[id].isRunning());
        }
        //Cancel Jobs
        for (id = 0; id < numberOfJobs; id++) {
            // RunUntilCancelledJob checks isCancelled every 100 ms, so the 500 ms wait that
            // follows covers several checks before the jobs are asserted stopped.
            jobs[id].cancel();
        }
       //Allow the threads to die
		sleep(500L);
        for (id = 0; id < numberOfJobs; id++) {
            assertFalse(jobs[id].isRunning());
        }
    }
    
	/**
	 * Jobs call this through ThreadManagerTest.this, which is why the job classes are inner
	 * classes rather than static ones.
	 */
	protected void sleep(long tSleep) {
		TimeUtils.deepSleep(tSleep);
	}

    /**
     * Job that runs until instructed to stop (via endJob method)
     */
    private class RunUntilStoppedJob extends Job {
        
        /**
         * Volatile so the write made by endJob on the test thread is seen by the pool thread
         * looping in runJob.
         */
        private volatile boolean run = true;
        
        public RunUntilStoppedJob(int id) {
            super("RunUntilStoppedJob# " + id);
        }
        
        @Override
        public void runJob() {
            while (this.run) {
        		ThreadManagerTest.this.sleep(10L);
            }
        }
        
        public void endJob() {
            this.run = false;
        }
        
    }
    
    protected class RunUntilCancelledJob extends Job {
        
        public RunUntilCancelledJob() {
            super("RunUntilCancelledJob");
        }
        
        @Override
        public void runJob() {
            // Stops only through cancel. The cancellation state is checked once after each 100 ms
            // sleep.
            while (!this.isCancelled()) {
        		ThreadManagerTest.this.sleep(100L);
            }
        }
     
    }
    
    protected class RunFor5SecondsOrUntilInterruptedJob extends Job {
        
        public RunFor5SecondsOrUntilInterruptedJob() {
            super("RunFor5SecondsOrUntilInterruptedJob");
        }
        
        @Override
        public void runJob() {
            long tSleep = 5000L;
            long tSleepInc = 500L;
            // Sleeps in 500 ms steps until 5000 ms are used up, checking cancellation between
            // steps. For example, after three steps tSleep is 3500, and a cancel takes effect
            // within at most one more step.
            while (tSleep>0 && !this.isCancelled()) {
        		ThreadManagerTest.this.sleep(tSleepInc);
        		tSleep -= tSleepInc;
            }
        }
     
    }

}
