/*
 * Holds the LUCY component's settings, loaded from XML through Simple annotations and exposed to
 * JSON through Jackson names on some fields. Each constructor that takes a basis copies most
 * values from an existing instance and replaces one group: the login and landing-page state, only
 * the token, or only the schedule. Secret values are kept in encrypted form, with the shared
 * Encryptor used on the way in and by the getters on the way out. After an XML load, commit clears
 * both host names, and isContentSameImpl compares the stored fields that matter for change
 * detection.
 */
package com.raldaro.adk.configuration.component;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.security.Encryptor;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.core.Commit;

/**
 * Settings of the LUCY component. Fields map to XML and, where annotated, to JSON. userToken is
 * held encrypted and getUserToken decrypts it.
 */
public class LucyComponent extends Component
{
	/**
	 * volatile so threads reading the flag without a lock see the latest write. The same holds for
	 * mobileMonitoringEnabled.
	 */
	@Attribute
	@JsonProperty(value="Enabled")
	private volatile boolean enabled;

	/**
	 * No required=false here, so Simple's default applies and XML missing this attribute cannot be
	 * loaded; the same holds for enabled and landingPageDate.
	 */
	@Attribute
	@JsonProperty(value="LandingPageDisplayed")
	private boolean landingPageDisplayed;

	/**
	 * Optional in XML; stays false when the attribute is absent.
	 */
	@Attribute(required=false)
	@JsonProperty(value="TestServer")
	private boolean testServer; 

	/**
	 * A long time value that getDateAsString and toString both render through TimeUtils.
	 */
	@Attribute
	@JsonProperty(value="LandingPageDate")
	private long landingPageDate;

	// stored encrypted
	@Attribute(required=false)
	@JsonProperty(value="UserToken")
	private String userToken;
	
	/**
	 * Kept as plain text, unlike password, and has no JSON name, unlike userToken.
	 */
	@Attribute(required=false)
	@JsonProperty(value="User")
	private String user;
	
	/**
	 * The constructors that build this from a basis store it encrypted; getPassword decrypts.
	 */
	@Attribute(required=false)
	private String password;

	/**
	 * This and the two host names below are XML-only; none carries a JSON name.
	 */
	@Attribute(required=false)
	private String proxyHostName;
	
	@Attribute(required=false)
	private String hostName;
	
	@Attribute(required=false)
	private String blobHostName;
	
	/**
	 * Returned by getHealthCheckUploadSchedule and shown under that name in toString.
	 */
	@Element(required=false)
	@JsonProperty(value="Schedule")
	private ScheduleConfiguration schedule;
	
	@Attribute(required=false)
	@JsonProperty(value="MobileMonitoringEnabled")
	private volatile boolean mobileMonitoringEnabled = false;
	
	/**
	 * Used when the XML has no such element: an interval of TimeUtils.MINUTE_MS = 60000.
	 */
	@Element(required=false)
	private ScheduleConfiguration mobileMonitoringUploadSchedule = new IntervalScheduleConfiguration(TimeUtils.MINUTE_MS);
	
	/**
	 * Defaults to the same one-minute interval as the upload schedule when the XML omits the
	 * element.
	 */
	@Element(required=false)
	private ScheduleConfiguration mobileMonitoringDownloadSchedule = new IntervalScheduleConfiguration(TimeUtils.MINUTE_MS);

	/**
	 * Leaves every field at its initializer: flags false, strings and schedule null,
	 * landingPageDate 0, and both mobile schedules at 60000 intervals.
	 */
	public LucyComponent()
	{

	}
	
	/**
	 * user, password, hostName and blobHostName stay null here. The mobile schedules passed in
	 * replace the one-minute defaults, even when they are null.
	 */
	public LucyComponent(boolean pEnabled, 
			             ScheduleConfiguration pSchedule, 
			             String pProxyHostName, 
			             boolean pLandingPageDisplayed, 
			             long pLandingPageDate, 
			             String pUserToken, 
			             boolean pTestServer, 
			             boolean mobileMonitoringEnabled,
			             ScheduleConfiguration mobileMonitoringUploadSchedule,
			             ScheduleConfiguration mobileMonitoringDownloadSchedule) throws ADKException
	{
		enabled = pEnabled;
		// The token is encrypted on the way in; getUserToken reverses it.
		userToken = Encryptor.getInstance().encrypt(pUserToken);
		schedule = pSchedule;
		proxyHostName = pProxyHostName;
		landingPageDisplayed = pLandingPageDisplayed;
		landingPageDate = pLandingPageDate;
		testServer = pTestServer;
		this.mobileMonitoringEnabled = mobileMonitoringEnabled;
		this.mobileMonitoringUploadSchedule = mobileMonitoringUploadSchedule;
		this.mobileMonitoringDownloadSchedule = mobileMonitoringDownloadSchedule;
	}
	
	/**
	 * Replaces the enabled flag, the landing-page state, the token and the mobile flag, and copies
	 * the rest from basis. hostName and blobHostName are not copied.
	 */
	public LucyComponent(LucyComponent basis, boolean pEnabled, boolean pLandingPageDisplayed, long pLandingPageDate, String pUserToken, boolean mobileMonitoringEnabled) throws ADKException {
		schedule = basis.getHealthCheckUploadSchedule();
		proxyHostName = basis.getProxyHostName();
		testServer = basis.isTestServer();
		user = basis.getUser();
		// getPassword returns the decrypted value, and it is encrypted again here, so the stored
		// form stays encrypted.
		password = Encryptor.getInstance().encrypt(basis.getPassword());
		
		enabled = pEnabled;
		userToken = Encryptor.getInstance().encrypt(pUserToken);
		landingPageDisplayed = pLandingPageDisplayed;
		landingPageDate = pLandingPageDate;
		this.mobileMonitoringEnabled = mobileMonitoringEnabled;
		this.mobileMonitoringUploadSchedule = basis.getMobileMonitoringUploadSchedule();
		this.mobileMonitoringDownloadSchedule = basis.getMobileMonitoringDownloadSchedule();
	}
	
	/**
	 * Unlike the constructor above, user and password are not copied, so they stay null in the new
	 * instance.
	 */
	public LucyComponent(LucyComponent basis, String pUserToken) throws ADKException {
		enabled = basis.isEnabled();
		schedule = basis.getHealthCheckUploadSchedule();
		proxyHostName = basis.getProxyHostName();
		testServer = basis.isTestServer();
		
		landingPageDisplayed = basis.isLandingPageDisplayed();
		landingPageDate = basis.getLandingPageDate();
		
		// Only the user token is new; it is encrypted before it is stored.
		userToken = Encryptor.getInstance().encrypt(pUserToken);
		
		mobileMonitoringEnabled = basis.isMobileMonitoringEnabled();
		this.mobileMonitoringUploadSchedule = basis.getMobileMonitoringUploadSchedule();
		this.mobileMonitoringDownloadSchedule = basis.getMobileMonitoringDownloadSchedule();
	}
	
	
	/**
	 * Swaps only the health-check schedule. The mobile schedules and flags are carried over from
	 * basis.
	 */
	public LucyComponent(LucyComponent basis, ScheduleConfiguration pSchedule) throws ADKException
	{
		enabled = basis.isEnabled();
		schedule = pSchedule;
		proxyHostName = basis.getProxyHostName();
		testServer = basis.isTestServer();
		
		landingPageDisplayed = basis.isLandingPageDisplayed();
		landingPageDate = basis.getLandingPageDate();
		
		// basis already holds the encrypted form. It is copied as is, so it is not encrypted
		// twice.
		userToken = basis.userToken;
		
		mobileMonitoringEnabled = basis.isMobileMonitoringEnabled();
		this.mobileMonitoringUploadSchedule = basis.getMobileMonitoringUploadSchedule();
		this.mobileMonitoringDownloadSchedule = basis.getMobileMonitoringDownloadSchedule();
	}


	/**
	 * Field-by-field copy. The two mobile schedules are not taken from basis; they are reset to
	 * new 60000 intervals.
	 */
	public LucyComponent(LucyComponent basis)
	{
		// Reads basis fields directly, so encrypted strings are copied unchanged. No Encryptor
		// call is made, which is why this constructor declares no ADKException.
		enabled = basis.enabled;
		landingPageDisplayed = basis.landingPageDisplayed;
		testServer = basis.testServer;
		landingPageDate = basis.landingPageDate;
		                                  
		userToken = basis.userToken;
		user = basis.user;
		password = basis.password;
		proxyHostName = basis.proxyHostName;
		hostName = basis.hostName;
		blobHostName = basis.blobHostName;
		schedule = basis.schedule;
		mobileMonitoringEnabled = basis.mobileMonitoringEnabled;
		// For example, a basis with a 30000 upload interval yields a copy with 60000, so
		// isContentSameImpl on the pair returns false.
		mobileMonitoringUploadSchedule = new IntervalScheduleConfiguration(TimeUtils.MINUTE_MS);
		mobileMonitoringDownloadSchedule = new IntervalScheduleConfiguration(TimeUtils.MINUTE_MS);
	}

	/**
	 * Fixed type tag that tells this component apart from other Component subclasses.
	 */
	@Override
	public ComponentType getComponentType()
	{
		return ComponentType.LUCY;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
	
	public boolean isTestServer()
	{
		return testServer;
	}

	public ScheduleConfiguration getHealthCheckUploadSchedule()
	{
		return schedule;
	}

	public String getUserToken() throws ADKException
	{
		// A null or empty token gives "" without decrypting. A decryption failure is not thrown:
		// the caller gets a fixed message text in place of the token.
		if (Strings.isNullOrEmpty(userToken)) { return ""; }
		try
		{
			return Encryptor.getInstance().decrypt(userToken);
		}
		catch (ADKException exception)
		{
			return "Decryption of user token failed";
		}
	}

	public String getUser()
	{
		return user;
	}
	
	/**
	 * Unlike getUserToken, there is no empty check and no catch, so an ADKException from
	 * decryption reaches the caller.
	 */
	public String getPassword() throws ADKException {
		return Encryptor.getInstance().decrypt(password);
	}
	
	public String getProxyHostName()
	{
		return proxyHostName;
	}

	public boolean isLandingPageDisplayed()
	{
		return landingPageDisplayed;
	}
	
	public long getLandingPageDate()
	{
		return landingPageDate;
	}
	
	public boolean isMobileMonitoringEnabled()
	{
		return mobileMonitoringEnabled;
	}
	
	public ScheduleConfiguration getMobileMonitoringUploadSchedule() 
	{
		return mobileMonitoringUploadSchedule;
	}
	
	public ScheduleConfiguration getMobileMonitoringDownloadSchedule() 
	{
		return mobileMonitoringDownloadSchedule;
	}
	
	/**
	 * The endpoints are fixed strings, not fields. They are neither serialized nor compared; the
	 * getTest variants below hold the test-server counterparts.
	 */
	public String getMobileMonitoringUploadAlarmsUri() 
	{
		return "https://ingest.monitoring.example/api/v2/status";
	}
	
	public String getMobileMonitoringUploadProceduresUri() 
	{
		return "https://api.monitoring.example/procedure";
	}
	
	public String getMobileMonitoringDownloadUri() 
	{
		return "https://api.monitoring.example/api/v2/alarmQueue";
	}
	
	public String getTestMobileMonitoringUploadAlarmsUri() 
	{
		return "https://ingest-test.monitoring.example/api/v2/status";
	}
	
	public String getTestMobileMonitoringUploadProceduresUri() 
	{
		return "https://testapi.monitoring.example/api/v2/procedure";
	}
	
	public String getTestMobileMonitoringDownloadUri() 
	{
		return "https://testapi.monitoring.example/api/v2/alarmQueue";
	}
	
	public String getDiagnosticServersUri() 
	{
		return "https://api.monitoring.example/api/v2/diagnostic-servers";
	}	
	
	public String getTestDiagnosticServersUri() 
	{
		return "https://testapi.monitoring.example/api/v2/diagnostic-servers";
	}
	
	public String getSynchronizeConnectionsUri()
	{
		return "https://api.monitoring.example/api/v2/connections-sync";
	}
	
	public String getTestSynchronizeConnectionsUri()
	{
		return "https://testapi.monitoring.example/api/v2/connections-sync";
	}
	
	/**
	 * Shares the JSON name of the landingPageDate field, so JSON carries the ISO 8601 text rather
	 * than the raw long.
	 */
	@JsonProperty(value="LandingPageDate")
	public String getDateAsString()
	{
		// Converts on each call, so the JSON value always follows the current landingPageDate.
		return TimeUtils.toISO8601String(getLandingPageDate());
	}
	
	/**
	 * Runs after XML deserialization. Any hostName or blobHostName read from stored configuration
	 * is always discarded.
	 */
	@Commit
	public void commit()
	{
		// Whatever the XML held, both fields are null once loading completes, and only the copy
		// constructor reads them.
		hostName = null;
		blobHostName = null;
	}
		
	/**
	 * Compares userToken in its encrypted form. user, password, hostName and blobHostName are not
	 * compared.
	 */
	@Override
	protected boolean isContentSameImpl(Component obj)
	{
		// Identity short-cut that skips the field checks.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass never matches.
		if (getClass() != obj.getClass())
			return false;
		LucyComponent other = (LucyComponent) obj;
		if (enabled != other.enabled)
			return false;

		if (testServer != other.testServer)
			return false;

		// Each null check treats two nulls as equal and one null as different; otherwise equals
		// decides.
		if (schedule == null)
		{
			if (other.schedule != null) { return false; }
		} else if (!schedule.equals(other.schedule)) { return false; }

		// For example, two instances whose tokens decrypt to the same text still differ here if
		// their stored encrypted strings are not identical.
		if (userToken == null)
		{
			if (other.userToken != null) { return false; }
		} else if (!userToken.equals(other.userToken)) { return false; }

		if (proxyHostName == null)
		{
			if (other.proxyHostName != null) { return false; }
		} else if (!proxyHostName.equals(other.proxyHostName)) { return false; }
		
		if (landingPageDisplayed != other.landingPageDisplayed)
			return false;
		
		// Exact long comparison, so a difference of 1 is enough to make the contents differ.
		if (landingPageDate != other.landingPageDate)
			return false;
		
		if (mobileMonitoringEnabled != other.mobileMonitoringEnabled)
			return false;

		// Relies on ScheduleConfiguration.equals, so two separately built 60000 intervals match
		// only if that equals compares their values.
		if (mobileMonitoringUploadSchedule == null)
		{
			if (other.mobileMonitoringUploadSchedule != null) { return false; }
		} else if (!mobileMonitoringUploadSchedule.equals(other.mobileMonitoringUploadSchedule)) { return false; }

		if (mobileMonitoringDownloadSchedule == null)
		{
			if (other.mobileMonitoringDownloadSchedule != null) { return false; }
		} else if (!mobileMonitoringDownloadSchedule.equals(other.mobileMonitoringDownloadSchedule)) { return false; }

		
		// Every compared field matched. user, password and both host names may still differ.
		return true;
	}
	 
	@Override
	public String toString() {
		// enabled is labelled healthCheckEnabled, userToken is printed in its stored encrypted
		// form, and user and password are left out.
		return "LucyComponent [healthCheckEnabled=" + enabled + 
				", landingPageDisplayed=" + landingPageDisplayed +	
				", landingPageDate=" + TimeUtils.toDeveloperDateTimeString(landingPageDate) +	
				", userToken=" + userToken +	
				", proxyHostName=" + proxyHostName +
				", healthCheckUploadSchedule=" + (null == schedule ? "null" : schedule.toString()) + 
				", mobileMonitoringEnabled=" + mobileMonitoringEnabled +
				", mobileMonitoringuploadSchedule=" + (null == mobileMonitoringUploadSchedule ? "null" : mobileMonitoringUploadSchedule.toString()) + 
				", mobileMonitoringDownloadSchedule=" + (null == mobileMonitoringDownloadSchedule ? "null" : mobileMonitoringDownloadSchedule.toString()) + 
				"]";
	}
}
