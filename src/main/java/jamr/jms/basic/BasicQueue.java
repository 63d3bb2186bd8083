package jamr.jms.basic;

import javax.jms.Queue;

/**
 * Base of the queues this provider's sessions, senders, receivers and messages accept. Each
 * transport's subclass supplies the queue name and its text form.
 */
public abstract class BasicQueue implements Queue
{
}
