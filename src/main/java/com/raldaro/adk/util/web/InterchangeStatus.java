/*
 * Records the lifecycle of one HTTP interchange as a chain of snapshots. Each transition builds a
 * new instance that copies the create and start times, stamps the end time with the current clock,
 * and sets a new state and message. Only makeStartedStatus sets a start time, so durations need a
 * started snapshot earlier in the chain. Most fields are volatile, so other threads see the values
 * set while the snapshot was built.
 */
package com.raldaro.adk.util.web;

import com.raldaro.adk.util.TimeUtils;

import org.apache.http.StatusLine;

class InterchangeStatus {

    private volatile long createTime;

    private volatile long startRequestTime;

    private volatile long endRequestTime;

    private volatile HttpInterchange.Status status = HttpInterchange.Status.CREATED;

    private String message;

    static InterchangeStatus makeCreatedStatus() {
	return new InterchangeStatus();
    }

    public static InterchangeStatus makeCancelledStatus(InterchangeStatus current) {
	InterchangeStatus newStatus = new InterchangeStatus(current);
	newStatus.setStatus(HttpInterchange.Status.CANCELLED);
	newStatus.setMessage("cancelled");
	return newStatus;
    }

    public static InterchangeStatus makeStartedStatus(InterchangeStatus current) {
	InterchangeStatus newStatus = new InterchangeStatus(current);
	newStatus.setStatus(HttpInterchange.Status.STARTED);
	newStatus.setStartRequestTime(System.currentTimeMillis());
	newStatus.setMessage("started");
	return newStatus;
    }

    public static InterchangeStatus makeFailedStatus(InterchangeStatus current, StatusLine statusLine) {
	InterchangeStatus newStatus = new InterchangeStatus(current);
	newStatus.setStatus(HttpInterchange.Status.FAILED);
	newStatus.setMessage(statusLine.toString());
	return newStatus;
    }

    public static InterchangeStatus makeCompletedStatus(InterchangeStatus current) {
	InterchangeStatus newStatus = new InterchangeStatus(current);
	newStatus.setStatus(HttpInterchange.Status.COMPLETED);
	// The duration is end minus start in milliseconds: started at 1000 and completed at 1500 gives
	// completed in 500.
	newStatus.setMessage("completed in " + (newStatus.getEndRequestTime() - newStatus.getStartRequestTime()));
	return newStatus;
    }

    private InterchangeStatus() {
	setCreateTime(System.currentTimeMillis());
	setMessage("created");
    }

    /**
     * @param current
     */
    private InterchangeStatus(InterchangeStatus current) {
	setCreateTime(current.getCreateTime());
	setStartRequestTime(current.getStartRequestTime());
	// Every copy stamps the end time, so a started snapshot also carries one, taken just before
	// its start time is set.
	setEndRequestTime(System.currentTimeMillis());
    }

    public boolean isCancelled() {
	return this.status == HttpInterchange.Status.CANCELLED;
    }

    /**
     * Cancelled, completed and failed are final; created and started are not.
     */
    public boolean isDone() {
	return this.status == HttpInterchange.Status.CANCELLED || this.status == HttpInterchange.Status.COMPLETED
		|| this.status == HttpInterchange.Status.FAILED;
    }

    /**
     * @return the createTime
     */
    public long getCreateTime() {
	return this.createTime;
    }

    public boolean isFailed() {
	return this.status == HttpInterchange.Status.FAILED;
    }

    public boolean isStarted() {
	return this.status == HttpInterchange.Status.STARTED;
    }

    public HttpInterchange.Status getStatus() {
	return this.status;
    }

    /**
     * @return the message
     */
    public String getMessage() {
	return this.message;
    }

    /**
     * @return the startRequestTime
     */
    public long getStartRequestTime() {
	return this.startRequestTime;
    }

    /**
     * @param startRequestTime the startRequestTime to set
     */
    private void setStartRequestTime(long startRequestTime) {
	this.startRequestTime = startRequestTime;
    }

    /**
     * @return the endRequestTime
     */
    public long getEndRequestTime() {
	return this.endRequestTime;
    }

    /**
     * @param endRequestTime the endRequestTime to set
     */
    private void setEndRequestTime(long endRequestTime) {
	this.endRequestTime = endRequestTime;
    }

    /**
     * @param message the message to set
     */
    private void setMessage(String message) {
	this.message = message;
    }

    /**
     * @param status the status to set
     */
    private void setStatus(HttpInterchange.Status status) {
	this.status = status;
    }

    /**
     * @param createTime the createTime to set
     */
    public void setCreateTime(long createTime) {
	this.createTime = createTime;
    }

    /**
     * Only an interchange still in CREATED can wait too long: created at time 0 with a limit of
     * 500, it is too long from 501 ms; once started, it never is.
     */
    public boolean isWaitingTooLong(long maxWaitMilliseconds) {
	long waited = System.currentTimeMillis() - this.createTime;
	return this.status == HttpInterchange.Status.CREATED && waited > maxWaitMilliseconds;
    }

    /**
     * Queue time, from creation to start.
     */
    public long getTimeWaited() {
	/*
	 * zero if we haven't really started
	 */
	if (getStartRequestTime() > 0) {
	    return getStartRequestTime() - getCreateTime();
	} else {
	    return 0;
	}
    }

    public long getElaspedTime() {
	// Gives 0 for an interchange cancelled before it started, since its start time is still 0.
	if (getStartRequestTime() == 0) {
	    return 0;
	} else {
	    return getEndRequestTime() - getStartRequestTime();
	}
    }

    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("Status ");
	sb.append(this.status);
	sb.append(" created @ ");
	sb.append(TimeUtils.toDeveloperDateTimeString(this.createTime));
	// Start and end stamps are printed only when they are set, which means nonzero.
	if (this.startRequestTime > 0) {
	    sb.append(" started @ ");
	    sb.append(TimeUtils.toDeveloperDateTimeString(this.startRequestTime));
	}
	if (this.endRequestTime > 0) {
	    sb.append(" ended @ ");
	    sb.append(TimeUtils.toDeveloperDateTimeString(this.endRequestTime));
	}
	return sb.toString();
    }

}
