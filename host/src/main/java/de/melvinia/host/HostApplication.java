package de.melvinia.host;

import org.camunda.bpm.engine.rest.security.auth.ProcessEngineAuthenticationFilter;
import org.camunda.bpm.engine.rest.security.auth.impl.HttpBasicAuthenticationProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;

/**
 * A Camunda 7 platform that loads the extension's jobs, deploys the process models in its
 * resources and serves the engine's REST API to authenticated users only.
 */
@SpringBootApplication
public class HostApplication {

	public static void main(String[] args) {
		SpringApplication.run(HostApplication.class, args);
	}

	/** HTTP Basic authentication on the REST API, so that the jobs see the user who acts. */
	@Bean
	public FilterRegistrationBean<ProcessEngineAuthenticationFilter> restAuthentication() {
		FilterRegistrationBean<ProcessEngineAuthenticationFilter> registration = new FilterRegistrationBean<>(new ProcessEngineAuthenticationFilter());
		// The engine's filter checks HTTP Basic credentials against the engine's identity service
		// and rejects requests without a valid user.
		registration.addInitParameter("authentication-provider", HttpBasicAuthenticationProvider.class.getName());
		// Must match the path the REST API is served under, or its requests pass through
		// unchecked.
		registration.addUrlPatterns("/engine-rest/*");
		return registration;
	}
}
