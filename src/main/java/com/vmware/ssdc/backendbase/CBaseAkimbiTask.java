package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.interfaces.IAkimbiTask;

/**
 * Base of the tasks that run a piece of work on their own thread; the subclass supplies the job
 * notification and the waits.
 */
public abstract class CBaseAkimbiTask implements IAkimbiTask {
}
