/*
 * ScheduleService that does nothing: start, stop, both schedule overloads and removeJob have empty
 * bodies, and every limit or count reports zero, so callers that need a ScheduleService get one
 * that never runs a job.
 */
package com.raldaro.adk.util.web;

import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;

class DummyScheduleService
    implements ScheduleService {
@Override
public void start() {
}

@Override
public void stop() {
}

/**
 * Neither schedule overload ever throws the QueueFullException it declares.
 */
public void schedule(Schedule tSchedule, Job tJob, String queueName)
    throws QueueFullException {
}

public void schedule(Schedule tSchedule, Job tJob)
    throws QueueFullException {
}

public void removeJob(Job tJob) {
}

public int getMaximumSchedules() {
    return 0;
}

public int getScheduleCount() {
    return 0;
}

public int getMaximumProcedureFirstExecutionDelay() {
    return 0;
}
}
