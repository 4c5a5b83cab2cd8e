/** The battle's start banner (ByteReader.sound): the text id shown, or -1. */
final class Banner
{
  int textId = -1;

  final void play(int textId)
  {
    this.textId = textId;
  }

  final void stop()
  {
    this.textId = -1;
  }
}
