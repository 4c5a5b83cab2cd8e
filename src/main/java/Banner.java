/** The battle's start banner (ByteReader.banner): the text id shown, or -1. */
final class Banner
{
  int textId = -1;

  final void show(int textId)
  {
    this.textId = textId;
  }

  final void hide()
  {
    this.textId = -1;
  }
}
