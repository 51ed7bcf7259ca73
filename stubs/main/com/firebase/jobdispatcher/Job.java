// Stand-in for the job dispatcher's job (not served): what the dispatcher reads of what the builder was given.
package com.firebase.jobdispatcher;

public class Job implements JobParameters {

	final Class<? extends JobService> service;
	final String tag;
	final boolean recurring;
	final Trigger trigger;

	private Job(Builder builder) {
		service = builder.service;
		tag = builder.tag;
		recurring = builder.recurring;
		trigger = builder.trigger;
	}

	@Override
	public String getTag() {
		return tag;
	}

	public static class Builder {

		private Class<? extends JobService> service;
		private String tag;
		private boolean recurring;
		private Trigger trigger = Trigger.executionWindow(0, 30);

		Builder() {
		}

		public Builder setService(Class<? extends JobService> service) {
			this.service = service;
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public Builder setRecurring(boolean recurring) {
			this.recurring = recurring;
			return this;
		}

		/**
		 * This stub ignores lifetime, replace-current, retry strategy and constraints, which the
		 * real builder keeps on the job for the dispatcher to apply.
		 */
		public Builder setLifetime(int lifetime) {
			return this;
		}

		public Builder setTrigger(Trigger trigger) {
			this.trigger = trigger;
			return this;
		}

		public Builder setReplaceCurrent(boolean replaceCurrent) {
			return this;
		}

		public Builder setRetryStrategy(RetryStrategy retryStrategy) {
			return this;
		}

		public Builder setConstraints(int... constraints) {
			return this;
		}

		public Job build() {
			return new Job(this);
		}
	}
}
