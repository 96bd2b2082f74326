/*
 * Holds three mutable static resource ids with consecutive values.
 */
package app.res;

public abstract class ResourceIds {

  public static int firstResourceId = 2131165311;

  public static int secondResourceId = 2131165312;
  public static int thirdResourceId= 2131165313;
}
