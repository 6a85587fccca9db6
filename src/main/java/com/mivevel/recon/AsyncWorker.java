package com.mivevel.recon;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The AsyncWorker abstract class to be extended by data and sensor workers
 */
abstract class AsyncWorker {
	protected final int clientType = 1;
	protected MivevelDNA dna;
	protected ConcurrentHashMap<String,Object> executionErrors;
	private final MivevelScript.WorkerScriptDebugHandler scriptDebugHandler;

	/**
	 * Instantiates a new async worker
	 *
	 * @param scriptDebugHandler the script debug handler
	 */
	public AsyncWorker(MivevelScript.WorkerScriptDebugHandler scriptDebugHandler){
		this.scriptDebugHandler = scriptDebugHandler;
		dna = new MivevelDNA(this.scriptDebugHandler);

		executionErrors = new ConcurrentHashMap<String, Object>();
	}

	/**
	 * Gets the worker identifier.
	 *
	 * @return the worker identifier
	 */
	abstract String workerIdentifier();

	/**
	 * implemented in sub-class e.g., DataWorker0 (sync task) and sensor workers (async task) 
	 * for sequential and asynchronous execution respectively
	 *
	 * @param workerCompletionHandler the worker completion handler
	 */
	abstract void work(WorkerCompletionHandler workerCompletionHandler);

	/**
	 * Called when a worker finishes its task, a kind of cleanup phase
	 * that reports the result to the completion handler
	 *
	 * @param workerStatus the worker status
	 * @param workerError the worker error
	 */
	abstract void wrapUpWorker(Boolean workerStatus, MivevelScript.Error workerError);

	/**
	 * Gets the request type.
	 *
	 * @return the request type
	 */
	abstract int getRequestType();

	/**
	 * * Interface WorkerCompletionHandler for getting callback from worker class
	 * This call back helps observer to know when the execution is completed
	 * 
	 */
	interface WorkerCompletionHandler{

		/**
		 * Workers work is completed, returning the result
		 *
		 * @param workerStatus the worker status
		 * @param workerError the worker error
		 * @param dna the dna
		 * @param executionErrors the execution errors
		 */
		public void workerCompleted(Boolean workerStatus, MivevelScript.Error workerError, MivevelDNA dna,
				ConcurrentHashMap<String,Object> executionErrors);
	}

	/**
	 * Log debug message.
	 *
	 * @param message the message
	 */
	/* Log Debug message only if debug handler is valid */
	void logDebugMessage(String message) {
		if (this.scriptDebugHandler != null)
			this.scriptDebugHandler.scriptDebugMessage(message);
	}
}
