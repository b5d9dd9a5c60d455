/*
 * Tracks one HTTP request across its attempts. The client wrapper supplies the client and the
 * future, and the FutureCallback methods record started, completed, failed or cancelled status and
 * hand results to the request's consumer. waitUntilDone blocks on the future and requeues failed
 * attempts. Status is a new InterchangeStatus swapped into an AtomicReference on each transition.
 * setHttpClient and setFuture must run before retrying, cancelling or reading the status code,
 * because those methods use both directly.
 */
package com.raldaro.adk.util.web;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.service.web.HTTPError;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.StatusLine;
import org.apache.http.concurrent.FutureCallback;

public class HttpInterchange
    implements FutureCallback<HttpResult> {
private static final Log log = new Log(HttpInterchange.class);

enum Status {CANCELLED, COMPLETED, CREATED, FAILED, STARTED}

private HttpBaseRequest request;
/**
 * Attempts left after the current one; cancel sets -1, so after that neither retryRequest nor
 * isRetriable will retry.
 */
private volatile int retries;
private HttpResult result;
private HttpLongPollingReceiver receiver;
private boolean asynchronousRequest = true;
private Future<HttpResult> future;
private HttpClientWrapper httpClient;
private AtomicReference<InterchangeStatus> statusRef = new AtomicReference<>(InterchangeStatus.makeCreatedStatus());
private AtomicReference<String> cancellationReason = new AtomicReference<>();

public HttpInterchange(HttpBaseRequest request, int retries, boolean asynchronousRequest) {
    this(request, null, retries);
    this.asynchronousRequest = asynchronousRequest;
}

public HttpInterchange(HttpBaseRequest request, int retries) {
    this(request, null, retries);
}

/**
 * Each attempt gets a new result, since a response consumer serves one response only. A
 * long-polling receiver, if any, is attached to each.
 */
public HttpInterchange(HttpBaseRequest request, HttpLongPollingReceiver receiver, int retries) {
    this.request = request;
    this.receiver = receiver;
    this.result = new HttpResult(this, request.getUrl());
    this.result.setLongPollingReceiver(receiver);
    this.retries = retries;
}

void setHttpClient(HttpClientWrapper pHttpClient) {
    httpClient = pHttpClient;
}

public boolean isAsynchronousRequest() {
    return asynchronousRequest;
}

public boolean retryRequest()
    throws ADKException {
    // Decrements before testing: with retries = 2, the first two calls requeue (2→1, 1→0), and the
    // third returns false with retries at -1.
    if (--retries >= 0) {
        if (log.isTrace())
            log.trace(this + ".retryRequest - retrying");
        // Resets the status and result before requeueing, so the new attempt does not start with
        // the previous attempt's state.
        statusRef.set(InterchangeStatus.makeCreatedStatus());
        result = new HttpResult(this, request.getUrl());
        result.setLongPollingReceiver(receiver);
        httpClient.queueInterchange(this);
        httpClient.incrementRetryCount();
        return true;
    }
    if (log.isTrace())
        log.trace(this + ".retryRequest - no more retries left");
    return false;
}

public HttpBaseRequest getRequest() {
    return request;
}

void setFuture(Future<HttpResult> pFuture) {
    future = pFuture;
}

public long getCreateTime() {
    return statusRef.get().getCreateTime();
}

public boolean isFailed() {
    return statusRef.get().isFailed();
}

public boolean isDone() {
    return statusRef.get().isDone();
}

public boolean isCancelled() {
    return statusRef.get().isCancelled();
}

public boolean isStarted() {
    return statusRef.get().isStarted();
}

public String getUrl() {
    return request.getUrl().toString();
}

public void cleanup(HttpClientOwner httpClientOwner) {
    if (log.isTrace())
        log.trace(this + ".cleanup");
    request.cleanup(httpClientOwner);
}

public void cancel(String reason) {
    if (log.isTrace())
        log.trace(this + ".cancel");
    retries = -1;
    cancellationReason.set(reason);
    // Retries are disabled before the future is cancelled, so a waiting waitUntilDone cannot
    // requeue it.
    future.cancel(true);
}

public boolean isRetriable() {
    int statusCode = getStatusCode();
    // Only a finished, uncancelled attempt with a real non-2xx code other than 404 or 401 is
    // retried, and only while retries remain. For example, 503 with retries = 1 retries, while -1
    // (running) or -2 (cancelled) never does.
    return retries > 0 && isDone() && statusCode > 0 && !isStatusOK() && statusCode != 404 &&
           statusCode != 401 && statusCode != 201;
}

public boolean isStatusOK() {
    int statusCode = getStatusCode();
    return statusCode >= 200 && statusCode <= 299;
}

/**
 * Returns the last attempt's result whether it succeeded or not; only exceptions raised while
 * waiting become an ADKException.
 */
public HttpResult waitUntilDone()
    throws ADKException {
    if (log.isTrace())
        log.trace(this + ".waitUntilDone - start");
    try {
        waitForFuture();
        while (isRetriable()) {
            if (log.isTrace())
                log.trace(this + ".waitUntilDone - retrying");
            TimeUtils.deepSleep(50);
            retryRequest();
            waitForFuture();
        }
    } catch (ExecutionException executionException) {
        // Unwraps the ExecutionException so the message and cause name the underlying failure when
        // one exists.
        if (executionException.getCause() == null)
            throw new ADKException("HTTP request to " + request.getUrl() + " failed : " + ADKException.toBetterMessage(executionException),
                executionException);
        else
            throw new ADKException("HTTP request to " + request.getUrl() + " failed : " + ADKException.toBetterMessage(executionException.getCause()),
                executionException.getCause());
    } catch (Exception exception) {
        // Also catches the CancellationException from waitForFuture, so a cancel surfaces as an
        // ADKException.
        throw new ADKException("HTTP request to " + request.getUrl() + " failed : " + ADKException.toBetterMessage(exception), exception);
    }
    if (log.isTrace())
        log.trace(this + ".waitUntilDone - result = " + result);
    // This is the last attempt's result.
    return result;
}

private void waitForFuture()
    throws ExecutionException, ADKException {
    while (true) {
        try {
            // For a cancelled future, get throws a CancellationException without the stored
            // reason; the check below throws one that carries the reason.
            future.get();
            if (future.isCancelled()) {
                String reason = cancellationReason.get();
                if (reason == null)
                    throw new CancellationException();
                else
                    throw new CancellationException(reason);
            }
            break;
        } catch (InterruptedException ignore) {
            TimeUtils.deepSleep(10);
        }
    }
}

public void cancelAndCleanup(HttpClientOwner httpClientOwner, String reason) {
    cancel(reason);
    cleanup(httpClientOwner);
}

@Override
public String toString() {
    return "HttpInterchange(" + request + " " + result + " retries=" + retries + " " + statusRef.get() + ")";
}

// -2 when the request was cancelled, -1 while it is still running
public int getStatusCode() {
    if (future.isDone()) {
        if (future.isCancelled())
            return -2;
        return result.getStatus();
    }
    return -1;
}

/**
 * Once the future is done, the message comes from the result; before that it comes from the
 * recorded status, and a FAILED status gives its failure text.
 */
public String getStatusMessage() {
    if (future.isDone()) {
        if (future.isCancelled())
            return "cancelled";
        return result.getStatusMessage();
    }
    InterchangeStatus status = statusRef.get();
    switch (status.getStatus()) {
        case CANCELLED:
            return "cancelled";
        case COMPLETED:
            return "completed but future is not done?";
        case CREATED:
            return "created";
        case FAILED:
            return status.getMessage();
        case STARTED:
            return "in progress";
        default:
            return "unknown statusRef";
    }
}

public void started() {
    // Only the first call records a started status; later calls leave it in place.
    if (!statusRef.get().isStarted())
        statusRef.set(InterchangeStatus.makeStartedStatus(statusRef.get()));
    if (log.isDebug() && !request.getUrl().getHost().contains("127"))
        log.debug(this + " started " + request.getContentSample());
}

@Override
public void completed(HttpResult pResult) {
    // The status is set before the consumer runs, so the consumer already sees the interchange as
    // done.
    statusRef.set(InterchangeStatus.makeCompletedStatus(statusRef.get()));
    consumeResult(pResult);
    if (log.isDebug())
        log.debug(this + ".completed " + request.getContentSample());
}

private void consumeResult(HttpResult pResult) {
    request.getResultConsumer().accept(pResult);
}

public void failed(Exception exception) {
    // Turns the exception into an internal-error status line, so the consumer receives a failure
    // result rather than the exception.
    failed(new HIStatusLine(HTTPError.HTTP_INTERNAL_ERROR, ADKException.toBetterMessage(exception)));
}

public void failed(StatusLine statusLine) {
    statusRef.set(InterchangeStatus.makeFailedStatus(statusRef.get(), statusLine));
    try {
        // Builds the failure result with an empty body from a URL re-parsed from getUrl; if that
        // fails, the error is logged and the consumer gets nothing.
        consumeResult(new HttpResult(this, statusLine, "", new URL(getUrl())));
    } catch (Exception exception) {
        log.errorFailed("Creating an HttpResult", exception);
    }
    if (log.isDebug())
        log.debug(this + " failed " + statusLine);
}

/**
 * Only the status changes; unlike completed and failed, no result reaches the consumer.
 */
public void cancelled() {
    statusRef.set(InterchangeStatus.makeCancelledStatus(statusRef.get()));
    if (log.isDebug())
        log.debug(this + ".cancelled");
}

public long getElaspedTime() {
    if (future.isDone())
        return statusRef.get().getElaspedTime();
    return 0;
}

public long getTimeWaited() {
    return statusRef.get().getTimeWaited();
}

public int getContentLength() {
    // A negative request length is reported as 0.
    int len = request.getContentLength();
    if (len > 0)
        return len;
    return 0;
}

public boolean isWaitingTooLong() {
    // The request's limit is in milliseconds, e.g. 2 minutes gives 120000 ms.
    return statusRef.get().isWaitingTooLong(request.getMaxWaitMilliseconds());
}

public HttpResult getResult() {
    return result;
}
}
