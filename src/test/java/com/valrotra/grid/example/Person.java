package com.valrotra.grid.example;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The one small table of the example and the tests, mapped for HQL mode.
 */
@Entity
public class Person {

	@Id
	private Integer id;

	private String name;

	private String city;
}
