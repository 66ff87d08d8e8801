package demo;

import com.zenbetec.event.AbstractEvent;
import com.zenbetec.event.config.EventAgentConfiguration;
import com.zenbetec.event.config.LoghubConfig;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * A Spring application's part: one channel pointing at the stand-in Loghub server (project demo,
 * logstore events), one event bean, triggered once for each argument with it as the payload.
 */
@Configuration
@Import(EventAgentConfiguration.class)
public class EventExample {

    public static class GreetingEvent extends AbstractEvent<String> {
        @Override
        public String getDescription() { return "a greeting from the command line"; }
    }

    @Bean
    public LoghubConfig eventChannel() {
        return LoghubConfig.builder().endpoint("localhost").project("demo").logStore("events")
                .accessId("demo-id").accessKey("demo-key").build();
    }

    @Bean
    public GreetingEvent greetingEvent() { return new GreetingEvent(); }

    public static void main(String[] args) {
        try(AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(EventExample.class)) {
            GreetingEvent event = context.getBean(GreetingEvent.class);
            for(String arg : args)
                System.out.println("triggered " + arg + ", id = " + event.trigger(arg));
        }
    }
}
