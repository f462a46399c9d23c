/*
 * A topic, held as an id and a name.
 */
package com.bravatro.weibo.model;

public class Topic {
	public int id;
	public String name;
}
