package net.pelrolor.groupplan;

/**
 * Holds the permission name string used for incoming C2D messages.
 */
public final class Manifest {

  public static final class permission {
        // custom permission for incoming C2D messages
        public static final String C2D_MESSAGE = "net.pelrolor.groupplan.permission.C2D_MESSAGE";
  }
    
}
