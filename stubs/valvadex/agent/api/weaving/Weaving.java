// Stand-in for the tracing agent.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
