/*
 * Implementors get two events, start and end, each with a map of strings as the caller built it.
 */
package jp.co.bravino.a9softphoneapi;

import java.util.HashMap;

/**
 * Receives A9TalkStrategy's reports of a call's start and end, each with the server's search answer.
 */
public interface A9TalkStrategyDelegate {
	public void talkStartInfo(HashMap<String, String> talkInfo);
	public void talkEndInfo(HashMap<String, String> talkInfo);
}
