package judith.alumnos.uva;

public class ConversorMainApplication2 {
  /**
   * Entry point. NewJPanel returns only after a file and a platform have been chosen, or once the
   * window is closed.
   */
  public static void main(String[] args) {
    Interface.NewJPanel();
  }
}
