// Stand-in for the job dispatcher's job (not served): what the builder was given.
package com.firebase.jobdispatcher;

public class Job implements JobParameters {

	final Class<? extends JobService> service;
	final String tag;
	final boolean recurring;
	final int lifetime;
	final Trigger trigger;
	final boolean replaceCurrent;
	final RetryStrategy retryStrategy;
	final int[] constraints;

	private Job(Builder builder) {
		service = builder.service;
		tag = builder.tag;
		recurring = builder.recurring;
		lifetime = builder.lifetime;
		trigger = builder.trigger;
		replaceCurrent = builder.replaceCurrent;
		retryStrategy = builder.retryStrategy;
		constraints = builder.constraints;
	}

	@Override
	public String getTag() {
		return tag;
	}

	public static class Builder {

		private Class<? extends JobService> service;
		private String tag;
		private boolean recurring;
		private int lifetime;
		private Trigger trigger = Trigger.executionWindow(0, 30);
		private boolean replaceCurrent;
		private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
		private int[] constraints = new int[0];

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

		public Builder setLifetime(int lifetime) {
			this.lifetime = lifetime;
			return this;
		}

		public Builder setTrigger(Trigger trigger) {
			this.trigger = trigger;
			return this;
		}

		public Builder setReplaceCurrent(boolean replaceCurrent) {
			this.replaceCurrent = replaceCurrent;
			return this;
		}

		public Builder setRetryStrategy(RetryStrategy retryStrategy) {
			this.retryStrategy = retryStrategy;
			return this;
		}

		public Builder setConstraints(int... constraints) {
			this.constraints = constraints;
			return this;
		}

		public Job build() {
			return new Job(this);
		}
	}
}
