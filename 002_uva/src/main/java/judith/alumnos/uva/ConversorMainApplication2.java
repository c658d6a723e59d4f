package judith.alumnos.uva;

public class ConversorMainApplication2 {
  /**
   * Entry point. NewJPanel returns only after a file and a platform have been chosen.
   */
  public static void main(String[] args) {
    Interface.NewJPanel();
  }
}
